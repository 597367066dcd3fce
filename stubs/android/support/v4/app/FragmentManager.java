// Stand-in for support-v4's FragmentManager: the support face of a framework android.app.FragmentManager (the
// activity's, or a fragment host's child manager); support fragments go in and out through their framework hosts.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
