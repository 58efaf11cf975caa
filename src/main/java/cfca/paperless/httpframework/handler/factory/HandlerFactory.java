/*
 * Creates one handler of type T for each accepted client socket.
 */
package cfca.paperless.httpframework.handler.factory;

import java.net.Socket;

public interface HandlerFactory<T>
{
    T create(Socket clientSocket) throws Exception;
}
