package com.meltario.freeway.android.util;

/**
 * The offer screens' search query, category filter and featured-area state, kept in static fields:
 * shared across the process, never persisted, and lost when the process ends.
 */
public class SessionStore {
    private static boolean featuredCollapsed;
    private static String searchQuery = "";
    private static String categoryFilter = "";
    public static boolean isFeaturedCollapsed() {
        return featuredCollapsed;
    }
    public static void setFeaturedCollapsed(boolean featuredCollapsed) {
        SessionStore.featuredCollapsed = featuredCollapsed;
    }
    public static String getSearchQuery() {
        return searchQuery;
    }
    public static void setSearchQuery(String searchQuery) {
        SessionStore.searchQuery = searchQuery;
    }
    public static String getCategoryFilter() {
        return categoryFilter;
    }
    public static void setCategoryFilter(String categoryFilter) {
        SessionStore.categoryFilter = categoryFilter;
    }
}
