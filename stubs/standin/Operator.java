// An operator of one app connected to the chat stand-in (ChatServer.operator(appId)): tests send
// through it what an operator would send a device, and read what the app's devices sent.
package standin;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Operator {
    // a lock and condition rather than wait(): timeouts must not read the clock here, which
    // Robolectric may replace with its paused one in the code it loads
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition arrived = lock.newCondition();
    private final List<JSONObject> received = new ArrayList<>();
    private final WebSocketClient client;

    Operator(URI uri) {
        client = new WebSocketClient(uri) {
            @Override public void onOpen(ServerHandshake handshake) {}

            @Override public void onMessage(String text) {
                JSONObject m = ChatServer.parse(text);
                if (m == null)
                    return;
                lock.lock();
                try {
                    received.add(m);
                    arrived.signalAll();
                } finally {
                    lock.unlock();
                }
            }

            @Override public void onClose(int code, String reason, boolean remote) {}

            @Override public void onError(Exception x) {}
        };
        client.setConnectionLostTimeout(0);
    }

    boolean connect(long timeoutMs) throws InterruptedException {
        return client.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Sends a message to the server, e.g. {"type":"msg","to":deviceId,"body":"hi","name":"Ann"}. */
    public void send(JSONObject o) {
        client.send(o.toString());
    }

    /** Waits for the next received message of this type and removes it; null on timeout. */
    public JSONObject next(String type, long timeoutMs) {
        long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        lock.lock();
        try {
            while (true) {
                for (Iterator<JSONObject> i = received.iterator(); i.hasNext(); ) {
                    JSONObject m = i.next();
                    if (type.equals(m.optString("type"))) {
                        i.remove();
                        return m;
                    }
                }
                if (nanos <= 0)
                    return null;
                nanos = arrived.awaitNanos(nanos);
            }
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            lock.unlock();
        }
    }

    /** Disconnects and waits until the connection is closed, for 5 s at the most. */
    public void close() {
        client.close();
        try {
            for (int i = 0; i < 500 && !client.isClosed(); i++)
                Thread.sleep(10);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
    }
}
