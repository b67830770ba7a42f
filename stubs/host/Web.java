/*
 * Fetches, shows and drives the app's WebViews for the host, through the app's clients.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser engine behind the app's WebViews, as far as the host needs one: it fetches the
 * pages the app loads, shows them as text with their links and form, follows links through the
 * app's WebViewClient, posts the form, and runs the plain statements of a page's scripts
 * (alert, confirm, window.close, and calls of the interfaces the app added, also behind an
 * "if (window.NAME)" guard) through the app's clients, as a WebView's script would.
 */
class Web {
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ONCLICK = Pattern.compile("onclick=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FORM = Pattern.compile("<form\\s[^>]*action=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FIELD = Pattern.compile("<(input|select)\\s[^>]*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern OPTION = Pattern.compile("<option\\s[^>]*value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern GUARD = Pattern.compile("\\s*if\\s*\\(\\s*window\\.(\\w+)\\s*\\)(.*)");
    private static final Pattern CALL = Pattern.compile("\\s*(?:window\\.)?([A-Za-z_][\\w.]*)\\(\\s*(?:'((?:[^'\\\\]|\\\\.)*)')?\\s*\\)\\s*");

    /** A loaded page of a WebView. */
    static final class Page {
        final String url;
        final String html;

        Page(String url, String html) {
            this.url = url;
            this.html = html;
        }
    }

    /** What the app had loaded into a WebView when the host last looked. */
    private static final class Seen {
        Object data;
        String url;
    }

    private final Map<WebView, Seen> seenLoads = new IdentityHashMap<>();
    private final Map<WebView, Page> pages = new IdentityHashMap<>();
    private final Host host;

    Web(Host host) {
        this.host = host;
    }

    /** Notices what the app loaded into the WebView since last time, and loads it. */
    boolean update(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        Seen seen = seenLoads.computeIfAbsent(view, key -> new Seen());
        ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
        String url = shadow.getLastLoadedUrl();
        Page page;
        if (data != null && data != seen.data) {
            page = new Page(data.baseUrl, data.data);
        } else if (url != null && !url.equals(seen.url)) {
            page = new Page(url, fetch(url, null));
        } else {
            return false;
        }
        seen.data = data;
        seen.url = url;
        show(view, page);
        return true;
    }

    private void show(WebView view, Page page) {
        pages.put(view, page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client != null) client.onPageStarted(view, page.url, null);
        if (client != null) client.onPageFinished(view, page.url);
        Matcher script = SCRIPT.matcher(page.html);
        while (script.find()) {
            run(view, page, script.group(1));
        }
    }

    /** Fetches a page as the WebView's network stack would; a form's fields go as a POST. */
    private String fetch(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Unlike a real WebView, a failed load calls no WebViewClient.onReceivedError; it
            // shows this paragraph as the page instead.
            return "<p>The page could not be loaded: " + e + "</p>";
        }
    }

    /** Runs a script's statements: alert, confirm, window.close and interface calls. */
    void run(WebView view, Page page, String script) {
        // Unlike a real WebView's JavaScript engine, statements are split at every semicolon, even
        // one inside a quoted string, and only single plain calls with at most one quoted argument
        // run.
        for (String statement : script.split(";")) {
            Matcher guard = GUARD.matcher(statement);
            if (guard.matches()) {
                if (shadowOf(view).getJavascriptInterface(guard.group(1)) == null) continue;
                statement = guard.group(2);
            }
            Matcher call = CALL.matcher(statement);
            if (!call.matches()) continue;
            String name = call.group(1);
            String argument = call.group(2) == null ? null : call.group(2).replace("\\'", "'");
            WebChromeClient chrome = shadowOf(view).getWebChromeClient();
            // The receiver ignores the answer, so unlike a real WebView, a confirm's OK or Cancel
            // never reaches the page's script.
            JsResult result = new JsResult(new JsResult.ResultReceiver() {
                @Override
                public void onJsResultComplete(JsResult result) {
                }
            });
            if (name.equals("alert")) {
                // Where a real WebView would show its own dialog when no client handles the alert
                // or confirm, this prints a line to the host's output.
                if (chrome == null || !chrome.onJsAlert(view, page.url, argument, result)) host.out.println("-- page alert: " + argument);
            } else if (name.equals("confirm")) {
                if (chrome == null || !chrome.onJsConfirm(view, page.url, argument, result)) host.out.println("-- page confirm: " + argument);
            } else if (name.equals("close")) {
                if (chrome != null) chrome.onCloseWindow(view);
            } else if (name.contains(".")) {
                // Unlike a real WebView, which passes a script's arguments to an interface method,
                // the argument is dropped here and only a method with no parameters is found.
                call(view, name);
            }
        }
    }

    /**
     * Calls a method of an interface the app added, on a thread of its own, as a WebView's
     * JavaBridge does, and waits for it.
     */
    void call(WebView view, String name) {
        int dot = name.lastIndexOf('.');
        Object target = shadowOf(view).getJavascriptInterface(name.substring(0, dot));
        if (target == null) {
            host.out.println("! the page has no interface " + name.substring(0, dot));
            return;
        }
        try {
            final Method method = target.getClass().getMethod(name.substring(dot + 1));
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                host.out.println("! " + name + " is not open to scripts");
                return;
            }
            final Throwable[] failure = new Throwable[1];
            Thread bridge = new Thread(() -> {
                try {
                    method.invoke(target);
                } catch (Throwable e) {
                    failure[0] = e.getCause() != null ? e.getCause() : e;
                }
            }, "JavaBridge");
            bridge.start();
            bridge.join();
            if (failure[0] != null) host.out.println("! " + name + " failed: " + failure[0]);
        } catch (NoSuchMethodException e) {
            host.out.println("! no method " + name);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Follows a link by its text through the app's WebViewClient, after its onclick script. */
    void follow(WebView view, String text) {
        Page page = pages.get(view);
        Matcher link = LINK.matcher(page.html);
        while (link.find()) {
            if (!plain(link.group(2)).equalsIgnoreCase(text)) continue;
            String url = link.group(1);
            Matcher onclick = ONCLICK.matcher(link.group(0));
            if (onclick.find()) run(view, page, onclick.group(1));
            WebViewClient client = shadowOf(view).getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(view, request(url))) {
                view.loadUrl(url);
            }
            return;
        }
        throw new IllegalArgumentException("no link " + text + " on the page");
    }

    /** Posts the page's form with the given name=value fields and shows the answer. */
    void submit(WebView view, String fields) throws IOException {
        Page page = pages.get(view);
        Matcher form = FORM.matcher(page.html);
        if (!form.find()) throw new IllegalArgumentException("the page has no form");
        StringBuilder body = new StringBuilder();
        for (String field : fields.trim().split("\\s+")) {
            int split = field.indexOf('=');
            if (split <= 0) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.substring(0, split), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.substring(split + 1), "UTF-8"));
        }
        String action = form.group(1);
        show(view, new Page(action, fetch(action, body.toString())));
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            // The request is always a main-frame GET with a gesture and no headers, whatever the
            // link or page.
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page as text: its words, its links, and its form's fields. */
    List<String> describe(WebView view) {
        List<String> lines = new ArrayList<>();
        Page page = pages.get(view);
        if (page == null) return lines;
        String html = SCRIPT.matcher(page.html).replaceAll(" ");
        String text = plain(LINK.matcher(html).replaceAll("[$2]"));
        lines.add("page " + page.url + ": " + text);
        Matcher link = LINK.matcher(html);
        while (link.find()) {
            lines.add("link \"" + plain(link.group(2)) + "\" -> " + link.group(1));
        }
        Matcher form = FORM.matcher(html);
        if (form.find()) {
            StringBuilder fields = new StringBuilder("form -> " + form.group(1) + " fields:");
            Matcher field = FIELD.matcher(html);
            while (field.find()) fields.append(' ').append(field.group(2));
            Matcher option = OPTION.matcher(html);
            List<String> options = new ArrayList<>();
            while (option.find()) options.add(option.group(1));
            if (!options.isEmpty()) fields.append(" (choices ").append(String.join(", ", options)).append(')');
            lines.add(fields.toString());
        }
        return lines;
    }

    static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }
}
