// Stand-in for the party API's handle on a registered listener.
package dev.garnevel.api.v1;

public interface Subscription {
    void unsubscribe();
}
