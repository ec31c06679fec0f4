/*
 * Runs HTTP GET and multipart POST requests on new background threads and reports each outcome to
 * native code by queueing a call to respondHttp on the GLSurfaceView's rendering thread. The query
 * methods return at once, and the result arrives later with the caller's handler value passed back
 * unchanged, so the native side can match each reply to its request. A failed connection or
 * request is reported as status 0, empty content and error true, while a failure while reading the
 * body keeps the real status. The POST path first packs key/value byte pairs into a multipart body
 * on the calling thread and rejects malformed input there.
 */
package jp.co.obnonix.ktgl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * An instance keeps only the view, and each request builds its own DefaultHttpClient, so
 * concurrent requests share no client state.
 */
public class Http {
    public Http(GLSurfaceView view) {
        view_ = view;
    }

    /**
     * The return value is always true because this only starts the request. Both timeouts go to
     * HttpConnectionParams in milliseconds: connection_timeout bounds connecting, and data_timeout
     * bounds each wait for incoming data.
     */
    public boolean queryHttpGet(final int handler, final String url, final int connection_timeout, final int data_timeout) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final GLSurfaceView view = view_;
        new Thread(new Runnable() {
            public void run() {
                HttpResponse response = null;
                boolean error = false;
                HttpClient client = new DefaultHttpClient();
                HttpParams htparam = client.getParams();
                HttpConnectionParams.setConnectionTimeout(htparam, connection_timeout);
                HttpConnectionParams.setSoTimeout(htparam, data_timeout);
                HttpGet http_get = null;
                try {
                    http_get = new HttpGet(url);
                    response = client.execute(http_get);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.e("queryHttpGet", e.getMessage());
                    error = true;
                }
                final boolean error_f = error;
                if (error) {
                    final byte[] content = new byte[0];
                    // queueEvent runs the callback on the GL rendering thread, so native code is
                    // entered from that thread and not from this worker.
                    view.queueEvent(new Runnable() {
                        public void run() {
                            respondHttp(handler, 0, content, error_f);
                        }
                    });
                    // Returning here keeps the code below from reading the null response.
                    return;
                }

                final int status = response.getStatusLine().getStatusCode();
                HttpEntity http_entity = response.getEntity();
                byte[] content = new byte[0];
                // If reading the body fails, the status is kept, the content is empty and error is
                // true.
                try {
                    content = EntityUtils.toByteArray(http_entity);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("queryHttpGet", e.getMessage());
                    error = true;
                }
                // The connection manager is shut down only after toByteArray has consumed the
                // body, because the entity streams from the open connection.
                client.getConnectionManager().shutdown();
                final byte[] content_f = content;
                final boolean read_error_f = error;

                view.queueEvent(new Runnable() {
                    public void run() {
                        respondHttp(handler, status, content_f, read_error_f);
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * pairs holds every key and value back to back, and pairs_element_sizes holds their lengths as
     * key, value, key, value. For example, pairs "abxyz" with pairs_size 1 and sizes {2,3} gives
     * key "ab" and value "xyz". On bad input this calls respondHttp with error on the caller's
     * thread and returns false; otherwise it returns true once the thread starts.
     */
    public boolean queryHttpPost(final int handler, final String url, final int connection_timeout, final int data_timeout, final byte[] pairs, final int[] pairs_element_sizes, final char pairs_size) {
        // Each pair needs exactly two sizes. pairs_size is a char, so it is never negative, and
        // pairs_size*2 is computed as an int.
        if (pairs_element_sizes.length != pairs_size*2) {
            Log.e("queryHttpPost", "invalid argument for HTTP POST : 2 * pairs_size(" + pairs_size + ") != pairs_element_sizes(" + pairs_element_sizes.length + ")");
            respondHttp(handler, 0, new byte[0], true);
            return false;
        }
        int pairs_length = pairs.length;
        {
            int pairs_offset = 0;
            // The same boundary string is written between the parts and named in the Content-Type
            // header, so both read this one constant.
            final String boundary = "KTGLHttp";
            final String line_end = "\r\n";
            final String delimiter = "--";
            ByteArrayOutputStream entity_os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(entity_os);
            try {
                for (char pair_id = 0; pair_id < pairs_size; pair_id++) {
                    int key_size = pairs_element_sizes[pair_id*2];
                    int value_size = pairs_element_sizes[pair_id*2+1];
                    // Checked before slicing. For example, with pairs_length 5, offset 2, key 2
                    // and value 3, the total is 7, which is more than 5, so the pair is rejected.
                    if (pairs_offset + key_size + value_size > pairs_length) {
                        Log.e("queryHttpPost", "invalid argument for HTTP POST : over pairs_length(" + pairs_length + ") at pair_id(" + pair_id + ")");
                        respondHttp(handler, 0, new byte[0], true);
                        return false;
                    }
                    // The key bytes are decoded with the platform default charset.
                    String key = new String(pairs, pairs_offset, key_size);           pairs_offset += key_size;
                    // The buffer's capacity is exactly value_size, so after the append its backing
                    // array holds just the value bytes.
                    ByteArrayBuffer value = new ByteArrayBuffer(value_size);
                                                                                                      value.append(pairs, pairs_offset, value_size);     pairs_offset += value_size;
                    // Each part is written as "--KTGLHttp", CRLF, the Content-Disposition line, a
                    // blank line, the raw value, then CRLF. writeBytes emits one byte per char.
                    dos.writeBytes(delimiter + boundary + line_end);
                    dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"", key));
                    dos.writeBytes(line_end + line_end);
                    dos.write(value.buffer());
                    dos.writeBytes(line_end);
                }
                // The closing delimiter ends the body. With zero pairs it is the whole body.
                dos.writeBytes(delimiter + boundary + delimiter + line_end);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("queryHttpPost", e.getMessage());
                respondHttp(handler, 0, new byte[0], true);
                return false;
            }
            final byte[] entity = entity_os.toByteArray();
            // Every byte of pairs must belong to some key or value. For example, a 6-byte pairs
            // array with sizes {2,3} ends at offset 5 and is rejected.
            if (pairs_length != pairs_offset) {
                Log.e("queryHttpPost", "invalid argument for HTTP POST : pairs_length(" + pairs_length + ") != last pairs_offset(" + pairs_offset + ")");
                respondHttp(handler, 0, new byte[0], true);
                return false;
            }
            try {
                Log.d("queryHttpPost", new String(entity, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            final GLSurfaceView view = view_;
            new Thread(new Runnable() {
                public void run() {
                    HttpResponse response = null;
                    boolean error = false;
                    HttpClient client = new DefaultHttpClient();
                    HttpParams httpParameters = client.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
                    HttpConnectionParams.setSoTimeout(httpParameters, data_timeout);
                    EntityEnclosingRequestWrapper http_post = null;
                    try {
                        // HttpPost(String) rejects a malformed URL with IllegalArgumentException,
                        // and the wrapper constructor may throw ProtocolException, so either one
                        // leaves error set and skips the steps below.
                        http_post = new EntityEnclosingRequestWrapper(new HttpPost(url));
                    } catch (ProtocolException | IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e("queryHttpPost", e.getMessage());
                        error = true;
                    }
                    if (!error) {
                        // setup headers
                        http_post.setHeader("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));
                        // setup entity
                        http_post.setEntity(new ByteArrayEntity(entity));
                        Log.i("queryHttpPost", "POST entity : " + new String(entity));
                    }
                    // Checked again because the block above can be skipped by a construction
                    // error, which leaves http_post null.
                    if (!error) {
                        try {
                            response = client.execute(http_post);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("queryHttpPost", e.getMessage());
                            error = true;
                        }
                    }
                    final boolean error_f = error;
                    if (error) {
                        final byte[] content = new byte[0];
                        view.queueEvent(new Runnable() {
                            public void run() {
                                respondHttp(handler, 0, content, error_f);
                            }
                        });
                        return;
                    }

                    // This mirrors the GET path: a body read failure keeps this status but sets
                    // error.
                    final int status = response.getStatusLine().getStatusCode();
                    HttpEntity http_entity = response.getEntity();
                    byte[] content = new byte[0];
                    try {
                        content = EntityUtils.toByteArray(http_entity);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("queryHttpGet", e.getMessage());
                        error = true;
                    }
                    client.getConnectionManager().shutdown();
                    final byte[] content_f = content;
                    final boolean read_error_f = error;

                    view.queueEvent(new Runnable() {
                        public void run() {
                            respondHttp(handler, status, content_f, read_error_f);
                        }
                    });
                }
            }).start();
            return true;
        }
    }

    /**
     * Declared native, so its body is supplied through JNI. It is called on the GL thread for
     * finished requests and directly on the caller's thread when POST input is rejected.
     */
    public native void respondHttp(int handler, int status, byte[] content, boolean error);
    /**
     * Set once in the constructor and used only to queue callbacks.
     */
    private GLSurfaceView view_;
}
