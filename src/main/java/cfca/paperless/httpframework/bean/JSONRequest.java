/*
 * Holds the two parts of a JSON request message, head and body, as untyped objects that are set
 * through the constructor or the setters and read back by the getters.
 */
package cfca.paperless.httpframework.bean;

/**
 * JSON请求报文：{"head": ..., "body": ...}
 */
public class JSONRequest {

    private Object head;

    private Object body;

    public JSONRequest() {
    }

    public JSONRequest(Object head, Object body) {
        this.head = head;
        this.body = body;
    }

    public Object getHead() {
        return head;
    }

    public void setHead(Object head) {
        this.head = head;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
