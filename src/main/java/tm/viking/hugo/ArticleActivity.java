package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatarex.hugo.R;

import org.json.JSONObject;

import tm.viking.hugo.commands.GetArticleCommand;
import tm.viking.hugo.model.Article;
import tm.viking.hugo.net.CommandResult;

public class ArticleActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        TextView title = (TextView) findViewById(R.id.article_title);
        title.setText(getIntent().getStringExtra("title"));

        final ProgressBar progress = (ProgressBar) findViewById(R.id.article_progress);

        webView = (WebView) findViewById(R.id.article_web);
        // Links with an http, tel: or mailto: prefix are handed to another app through ACTION_VIEW
        // instead of opening inside the page; anything else loads in the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "http" prefix also matches https links.
                if (url.startsWith("http") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("otphugo://")) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            webView.loadUrl(url);
        } else {
            String html = getIntent().getStringExtra("html");
            if (html == null) {
                // With no "id" extra, -1 is passed on to the command.
                long id = getIntent().getLongExtra("id", -1);
                new GetArticleThread(id).start();
            } else {
                webView.loadDataWithBaseURL("https://hugomobilelight.hu-go.hu/", html, "text/html", "utf-8", null);
            }
        }

        findViewById(R.id.article_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs the fetch off the UI thread and receives the parsed response through the CommandResult
     * callbacks. The WebView load is posted through runOnUiThread because the callback is not
     * assumed to run on the UI thread.
     */
    private class GetArticleThread extends Thread implements CommandResult<String> {
        private long id;
        public GetArticleThread(long id) {
            this.id = id;
        }

        @Override
        public void run() {
            GetArticleCommand cmd = new GetArticleCommand(id);
            cmd.registerCommandResultReceiver(this);
            try {
                cmd.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onParsedResultReceived(String result, int statusCode) {
            try {
                // Expects "media_root" at the top level, used as the base URL so relative links
                // and images in the article resolve against it, and the article under
                // data.articles. A missing key or parse error leaves the page blank with the
                // progress bar still showing.
                JSONObject data = new JSONObject(result);
                final String baseUrl = data.getString("media_root");
                JSONObject articleData = data.getJSONObject("data").getJSONObject("articles");
                final Article article = new Article(articleData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(baseUrl, article.getText(), "text/html", "utf-8", null);
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public void onParsedResultFailed(String reason) {
        }
    }
}
