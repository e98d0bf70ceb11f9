/*
 * ThreadFactory that gives every thread it creates the same fixed name, chosen at construction.
 */
package app.alarm;

import java.util.concurrent.ThreadFactory;

/**
 * 의미가 분명한 스레드 이름을 붙이는 전용 ThreadFactory.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final String threadName;

    public NamedThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(Runnable command) {
        return new Thread(command, threadName);
    }
}
