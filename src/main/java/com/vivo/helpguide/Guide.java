package com.vivo.helpguide;

/**
 * One help guide: its id in the Tips app, whether the guide list is filtered, and whether the
 * SDK may load the guide page from the network when Tips can't show it.
 */
public class Guide {
    private final int guideId;
    private final boolean needFilter;
    private final boolean netAllowed;

    public Guide(int guideId, boolean needFilter, boolean netAllowed) {
        this.guideId = guideId;
        this.needFilter = needFilter;
        this.netAllowed = netAllowed;
    }

    public int getGuideId() {
        return guideId;
    }

    public boolean getNeedFilter() {
        return needFilter;
    }

    public boolean isNetAllowed() {
        return netAllowed;
    }

    @Override
    public String toString() {
        return "Guide{guideId=" + guideId + ", needFilter=" + needFilter + ", netAllowed=" + netAllowed + "}";
    }
}
