/*
 * Supplies one shared TStoreInAppPurchase. The lazily created factory singleton builds a single
 * purchase handler around the shared TStoreInAppRequester, and each createInstance call returns
 * that same handler rather than a new one.
 */
package com.milevo.mobill.api.tstore;

import com.milevo.mobill.api.core.AbstractInAppHandlerFactory;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.util.DebugLog;

public class TStoreInAppHandlerFactory implements AbstractInAppHandlerFactory {

    private TStoreInAppPurchase handler = null;

    private TStoreInAppHandlerFactory() {
        TStoreInAppRequester requester = TStoreInAppRequester.getInstance();
        if (handler == null) {
            handler = new TStoreInAppPurchase(requester);
            DebugLog.i("TstoreInAppHandlerFactory create.");
        }
    }

    public static final TStoreInAppHandlerFactory getInstance() {
        return TstoreInAppHandlerFactoryHolder.instance;
    }

    @Override
    public AbstractInAppPurchase createInstance() {
        DebugLog.i("TstoreInAppPurchase createInstance.");
        return handler;
    }

    // initialization-on-demand holder idiom
    private static final class TstoreInAppHandlerFactoryHolder {
        /**
         * The JVM initializes this holder only when getInstance first reads it, so the factory and
         * its handler are built once, on demand, without explicit locking.
         */
        public static final TStoreInAppHandlerFactory instance = new TStoreInAppHandlerFactory();
    }
}
