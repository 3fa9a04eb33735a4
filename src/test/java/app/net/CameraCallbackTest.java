/*
 * Checks how CameraCallback sorts replies to the product model request into onSuccess or onError.
 * A JDK HttpServer on a free loopback port acts as the backend, and RetrofitFactory's base URL
 * points at it. Each test serves one fixed JSON body and runs the request through call(), which
 * blocks on a latch until a callback fires. It then compares the outcome, message and first model
 * code. The token header the server receives is recorded to show the caller's token arrives as
 * given.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.mirorix.bean.camear.ModelBean;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CameraCallback through a real HTTP round trip: RetrofitFactory pointed at a local server. */
@RunWith(RobolectricTestRunner.class)
public class CameraCallbackTest {
    private HttpServer server;
    /**
     * volatile because the handler writes it on the server's thread and the test reads it on its
     * own.
     */
    private volatile String tokenSeen;

    @After
    public void stop() {
        // The refused-connection test never calls serve, so server can be null here. stop(0)
        // closes without waiting.
        if (server != null) server.stop(0);
    }

    private void serve(String reply) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gauss/sdk/getModel.json", ex -> {
            tokenSeen = ex.getRequestHeaders().getFirst("token");
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the UTF-8 byte count, which differs from the string length
            // for non-ASCII bodies.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // RetrofitFactory is static, shared state, so each test sets the base URL before it calls.
        RetrofitFactory.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Runs getProductModels; returns {onSuccess's message or "error:"+code, text, first modelCode}. */
    private String[] call() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        String[] out = new String[3];
        CountDownLatch done = new CountDownLatch(1);
        RetrofitFactory.createService(CameraApiService.class).getProductModels("ocr-token", "p1")
                .enqueue(new CameraCallback<List<ModelBean.ModelDataBean>>(context) {
                    @Override public void onStart() { }

                    @Override public void onSuccess(List<ModelBean.ModelDataBean> data, String message) {
                        out[0] = "success";
                        out[1] = message;
                        out[2] = data.get(0).modelCode;
                        done.countDown();
                    }

                    @Override public void onError(String errorCode, String msg) {
                        out[0] = "error:" + errorCode;
                        out[1] = msg;
                        done.countDown();
                    }
                });
        // If no callback fires within 20 seconds, await just returns and the asserts fail on the
        // nulls left in out instead of hanging.
        done.await(20, TimeUnit.SECONDS);
        return out;
    }

    @Test
    public void successWithDataKeepsCallersToken() throws Exception {
        serve("{\"success\":true,\"data\":[{\"modelCode\":\"invoice_android\",\"url\":\"u\",\"version\":\"2\"}]}");
        String[] r = call();
        assertEquals("success", r[0]);
        // The reply has no message field, so this text is supplied by CameraCallback.
        assertEquals("成功", r[1]);
        assertEquals("invoice_android", r[2]);
        assertEquals("ocr-token", tokenSeen);
    }

    @Test
    public void successWithoutDataAndFailureReplyGoToOnError() throws Exception {
        // success true without data still goes to onError, with the reply's error_code and a fixed
        // empty-data message.
        serve("{\"success\":true,\"error_code\":\"0\"}");
        String[] r = call();
        assertEquals("error:0", r[0]);
        assertEquals("数据为空", r[1]);
        server.stop(0);

        // On a failure reply, the message is read from the errorMesager field, spelled as in the
        // JSON.
        serve("{\"success\":false,\"error_code\":\"E401\",\"errorMesager\":\"token invalid\"}");
        r = call();
        assertEquals("error:E401", r[0]);
        assertEquals("token invalid", r[1]);
        // onSuccess never ran, so the model slot stays null.
        assertNull(r[2]);
    }

    @Test
    public void refusedConnectionIsMappedToItsCode() throws Exception {
        int port;
        // Binding a socket and closing it at once leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        RetrofitFactory.setBaseUrl("http://127.0.0.1:" + port + "/");
        String[] r = call();
        // A refused connection reports code 13 with the timeout text, not a separate connection
        // error.
        assertEquals("error:13", r[0]);
        assertEquals("网络请求超时", r[1]);
    }
}
