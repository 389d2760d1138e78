/*
 * Callback for local node discovery, reporting each found node or a failure.
 */
package com.caldato.beixing.local;

public interface LocalNodeListener {

    void onNodeFound(LocalNode node);
    void onError(Exception e);
}
