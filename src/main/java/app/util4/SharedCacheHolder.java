package app.util4;

import android.content.Context;

import app.prewarm.PrewarmCache;

/**
 * 프로세스 전체에서 하나의 PrewarmCache 인스턴스를 공유하기 위한 싱글톤.
 */
public final class SharedCacheHolder {

    public static final SharedCacheHolder instance = new SharedCacheHolder();
    public PrewarmCache cache = null;

    /** 애플리케이션 컨텍스트로 PrewarmCache 인스턴스를 가져온다 (없으면 생성) */
    public static PrewarmCache get(Context context) {
        // Locking on the shared instance lets concurrent first calls create only one cache.
        // Contexts passed later are ignored.
        synchronized (instance) {
            if (instance.cache == null) {
                // Falls back to the given context when it has no application context.
                Context appCtx = context.getApplicationContext() != null
                        ? context.getApplicationContext() : context;
                instance.cache = new PrewarmCache(appCtx);
            }
            return instance.cache;
        }
    }
}
