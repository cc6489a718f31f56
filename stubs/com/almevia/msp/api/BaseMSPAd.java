// Stand-in for the MSP ad SDK (see README): what every loaded ad shares, its request and its
// creative from the stand-in ad server, and the adInfo built from them.
package com.almevia.msp.api;

import adserver.AdServer;

import com.almevia.mes.android.MesTracker;
import com.almevia.msp.util.Logger;
import com.almevia.msp.util.MesTrackerExt;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseMSPAd implements MSPAd {
    protected final AdRequest request;
    protected final AdServer.Creative creative;
    private final Map<String, Object> adInfo = new HashMap<>();
    /** The listener of the load that made this ad: its impression, click and dismissal go to it. */
    AdListener listener;

    protected BaseMSPAd(AdRequest request, AdServer.Creative creative) {
        this.request = request;
        this.creative = creative;
        adInfo.put("price", creative.price * 1000);
        adInfo.put("networkName", creative.network);
        adInfo.put("client_bidder", creative.network);
        adInfo.put("request_id", request.getUuid());
        adInfo.put("ad_loaded_at", System.currentTimeMillis());
        adInfo.put("adnetwork_placement_id", request.getPlacementId());
    }

    /** Reports the impression to MES and to the listener of the load. */
    void impression() {
        MesTrackerExt.INSTANCE.trackAdImpression(MesTracker.INSTANCE, request, null, this);
        listener.onAdImpression(this);
    }

    /** Reports the click to MES and to the listener of the load. */
    void click() {
        MesTrackerExt.INSTANCE.trackAdClick(MesTracker.INSTANCE, request, null, this);
        listener.onAdClicked(this);
    }

    public AdRequest getRequest() {
        return request;
    }

    @Override
    public Map<String, Object> getAdInfo() {
        return adInfo;
    }

    @Override
    public void sendHideAdEvent(String reason) {
        Logger.info("hide ad " + request.getPlacementId() + ": " + reason);
        MesTrackerExt.INSTANCE.trackAdHide(MesTracker.INSTANCE, request, null, this, reason, null, null);
    }

    @Override
    public void sendReportAdEvent(String reason, String description) {
        Logger.info("report ad " + request.getPlacementId() + ": " + reason + " " + description);
        MesTrackerExt.INSTANCE.trackAdReport(MesTracker.INSTANCE, request, null, this, reason, description, null, null);
    }
}
