package com.velvidor;

import com.velvidor.stubserver.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that starts the backend stand-in once for the whole JVM and points
 * ServiceURL at it through the velvidor.server setting. The stand-in is kept out of the
 * sandbox class loaders, so every sandbox and every test sees the same server.
 */
public class AppTestRunner extends RobolectricTestRunner {

    private static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("velvidor.server", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class)
                .doNotAcquirePackage("com.velvidor.stubserver")
                .build();
    }
}
