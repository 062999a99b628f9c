package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to get External rewards info based on existence of external operators
 */
public class ExternalRewardsHandler {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "ExternalRewardsInfoHandler");
    protected CatalogManager catalogManager = Injector.get(CatalogManager.class);
    protected PreferenceStore settingsStore = Injector.get(PreferenceStore.class);
    private List<Integer> rewardIds = new ArrayList();


    public boolean checkExternalRewards(){

        boolean isExternalRewardAvailable = false;

        List<Integer> allOperatorIds = catalogManager.getBlockedOperators();

        // checking if any new operators are available for which external reward is available
        if(addNewIds(allOperatorIds)){
            isExternalRewardAvailable = true;
            FileLogger.logInfo(TAG, " IsExternalRewardAvailable "+ true);
            //storing all operator Ids in preference store
            storeRewardIds(allOperatorIds);
        }

        return isExternalRewardAvailable;

    }

    private List<String> readStoredIds() {
        String rewardIds = settingsStore.getString(PreferenceStore.PreferenceKey.EXTERNAL_REWARD_IDS, true);
        List<String> storedIdList = null;
        if(!TextUtils.isEmpty(rewardIds)) {
            // the stored value ends with a trailing comma
            storedIdList = Arrays.asList(rewardIds.substring(0, rewardIds.length() - 1).split(","));
        }
        return storedIdList;
    }

    /**
     * checking if the newly fetched operators from server are already present or not
     * if not present, adding it to the internal list
     * @param operatorIds
     * @return if new id is added or not
     */
    private boolean addNewIds(List<Integer> operatorIds) {

        if (operatorIds != null && operatorIds.size() > 0){
            List<String> storedIds = readStoredIds();
                boolean addNewIds = false;
                if (storedIds != null && storedIds.size() > 0) {
                    for (int operatorId: operatorIds) {
                        if (!storedIds.contains(String.valueOf(operatorId))) {
                            // A new operator id means a new external reward is available
                            rewardIds.add(operatorId);
                            addNewIds = true;
                        }
                    }
                }else {
                    //None stored, ALL operators are new
                    for (int operatorId : operatorIds) {
                        rewardIds.add(operatorId);
                        addNewIds = true;
                    }
                }
            return addNewIds;
        }
        return false;
    }

    /**
     * the internal list of operator ids found to be new
     * @return List of operator Ids
     */
    public List<Integer> getRewardIds(){
        return rewardIds;
    }

    /**
     * stores allOperatorIds in preference store
     * @param allOperatorIds
     */
    private void storeRewardIds(List<Integer> allOperatorIds){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < allOperatorIds.size(); i++) {
            sb.append(allOperatorIds.get(i).intValue()).append(",");
            settingsStore.putString(PreferenceStore.PreferenceKey.EXTERNAL_REWARD_IDS, sb.toString(), true);
        }
    }

}
