/*
 * Keeps two in-memory lists of pending ids, one for rewards and one for top-ups, and mirrors them
 * in PreferenceStore under PENDING_REWARD_LIST and PENDING_TOPUP_LIST as the List.toString text.
 * start3 must run before the other methods, because it fetches the store they write through and
 * reloads both lists from it. Single adds and removals update memory and storage separately.
 * setPendingList replaces a whole list and may trigger an app-rating prompt.
 */
package com.meltario.freeway.android;

import java.util.ArrayList;
import java.util.List;

import com.d.core.util.Injector;
import com.meltario.freeway.android.util.AppRatingHelper;

public class PendingClaimTracker implements Injector.Component{

	/**
	 * Both lists start empty and stay that way after start3 if the stored text parses to nothing.
	 */
	private List<Integer> rewardIds = new ArrayList<Integer>() ,
			topupIds = new ArrayList<Integer>();
	private PreferenceStore store ;

	@Override
	public void start3() {

		store = Injector.get(PreferenceStore.class);
		loadPending(true);
		loadPending(false);

	}

	public void addPending(boolean isReward, Integer id){

		if(isReward) {
			// The in-memory list accepts duplicates, but updatePendingStorage adds the id to
			// storage only when it is absent.
			rewardIds.add(id);
			updatePendingStorage(id, true, true);
		} else {
			topupIds.add(id);
			updatePendingStorage(id, false, true);
		}
	}

	public void setPendingList(boolean isReward, List<Integer> ids){

		// A null or empty input leaves both memory and storage unchanged, so this method never
		// clears a list.
		if(ids == null || ids.size() <= 0) return;

		boolean hasNew = false;
		List<Integer> origList = isReward ? rewardIds : topupIds;
		// hasNew becomes true when an id held now is missing from the new list. Example: held [3,
		// 5], new [5]; 3 is absent, so hasNew is true and the rating check runs.
		for(Integer i : origList){

			if(!ids.contains(i.intValue())) {
				hasNew = true;
				break;
			}
		}

		if(isReward) {
			// The caller's list object itself is stored, so later changes made through either
			// reference are shared.
			rewardIds = ids;
		} else {
			topupIds = ids;
		}

		savePendingList(isReward, isReward ? rewardIds : topupIds);
		if(hasNew) AppRatingHelper.showRatingIfNeeded();
	}

	public void removePending(boolean isReward, Integer id){
		if(isReward) {
			// remove(Object) is chosen because id is an Integer, so the id value is removed rather
			// than the element at that index.
			rewardIds.remove(id);
			updatePendingStorage(id, true, false);
		} else {
			topupIds.remove(id);
			updatePendingStorage(id, false, false);
		}

		// The rating check runs after every removal, even when the id was not in the list.
		AppRatingHelper.showRatingIfNeeded();
	}

	private void updatePendingStorage(Integer id, boolean isReward, boolean isAdd) {


		List<Integer> list;
		PreferenceStore.PreferenceKey key = isReward ? PreferenceStore.PreferenceKey.PENDING_REWARD_LIST : PreferenceStore.PreferenceKey.PENDING_TOPUP_LIST;
		// Storage is re-read and edited on each call instead of being rewritten from the in-memory
		// list, so the two can hold different contents.
		list = AppUtils.parseIntegerList(store.getString(key, true));

		if(isAdd) {

			if(!list.contains(id)) list.add(id);
		} else {
			list.remove(id);
		}


		// Saved in List.toString form, for example "[3, 5]", under the same key it was read from.
		store.putString(key, list.toString(), true);
	}

	private void loadPending(boolean isReward) {
		List<Integer> list;
		PreferenceStore.PreferenceKey key = isReward ? PreferenceStore.PreferenceKey.PENDING_REWARD_LIST : PreferenceStore.PreferenceKey.PENDING_TOPUP_LIST;

		list = AppUtils.parseIntegerList(store.getString(key, true));

		// A null or empty parse keeps the current field, so a blank stored value does not replace
		// the list.
		if(list != null && list.size() > 0) {
			if(isReward) {
				rewardIds = list;
			} else {
				topupIds = list;
			}
		}
	}

	private void savePendingList(boolean isReward, List<Integer> list) {

		PreferenceStore.PreferenceKey key = isReward ? PreferenceStore.PreferenceKey.PENDING_REWARD_LIST : PreferenceStore.PreferenceKey.PENDING_TOPUP_LIST;

		if (list != null && list.size() > 0) {
			store.putString(key, list.toString(), true);
		}
	}

}
