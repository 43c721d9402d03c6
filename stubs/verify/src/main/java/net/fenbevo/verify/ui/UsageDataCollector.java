// Host stand-in: the usage statistics client. There is no statistics service, so nothing is sent.
package net.fenbevo.verify.ui;

public class UsageDataCollector {

    public void trackEvent(String category, String action) {
    }

    public void trackView(String view) {
    }

    public void increase(String key) {
    }

}
