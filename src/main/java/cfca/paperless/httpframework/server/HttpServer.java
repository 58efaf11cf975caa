/*
 * Accepts TCP connections, over TLS when httpserver.ssl is true, and runs a Runnable built by the
 * factory for each socket on a cached thread pool. The constructor binds the port at once, and
 * start launches a single accept thread. stop closes the server socket, which ends the accept
 * loop, then shuts the pool down so that submitted handlers finish but no new ones are taken.
 */
package cfca.paperless.httpframework.server;

import cfca.paperless.httpframework.handler.factory.HandlerFactory;
import cfca.paperless.httpframework.ssl.SSLManager;
import cfca.paperless.httpframework.utils.CloseUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on httpserver.port (over SSL where httpserver.ssl is true) and runs the factory's
 * handler for each accepted connection on a thread pool.
 */
public class HttpServer {

    private static final Logger logger = LoggerFactory.getLogger(HttpServer.class);

    private final ServerSocket serverSocket;

    private final HandlerFactory<? extends Runnable> factory;

    /**
     * A cached pool creates threads as needed, so the number of concurrent connections has no
     * fixed cap.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public HttpServer(PropertiesConfiguration config, HandlerFactory<? extends Runnable> factory) throws Exception {
        this.factory = factory;
        // With no default, a missing httpserver.port makes getInt throw; port 0 lets the system
        // pick a free port, which getPort then reports.
        int port = config.getInt("httpserver.port");
        // SSL stays off unless httpserver.ssl is set to true.
        if (config.getBoolean("httpserver.ssl", false)) {
            serverSocket = new SSLManager(config).getSSLContext().getServerSocketFactory().createServerSocket(port);
        } else {
            serverSocket = new ServerSocket(port);
        }
    }

    /**
     * 在独立线程中接收连接
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "httpserver-accept").start();
        logger.info("http server listening on port {}", getPort());
    }

    /**
     * @return 实际监听的端口，httpserver.port为0时为系统分配的端口
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        CloseUtils.closeQuietly(serverSocket);
        pool.shutdown();
    }

    private void acceptLoop() {
        // The loop ends only after stop closes the socket: accept then throws, and the closed
        // check keeps that expected exception out of the error log.
        while (!serverSocket.isClosed()) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.error("accept connection fail", e);
                }
                continue;
            }
            try {
                // If the factory fails, or execute is rejected after the pool has shut down, only
                // that socket is closed and accepting continues.
                pool.execute(factory.create(socket));
            } catch (Exception e) {
                logger.error("create handler fail", e);
                CloseUtils.closeQuietly(socket);
            }
        }
    }
}
