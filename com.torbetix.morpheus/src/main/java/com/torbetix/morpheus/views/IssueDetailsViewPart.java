package com.torbetix.morpheus.views;

import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.preferences.Prefs;
import com.torbetix.security.apisigning.ClientCryptoLib;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

public class IssueDetailsViewPart {

	public static final String ID = "com.torbetix.morpheus.e4.views.IssueDetailsViewPart";

	public static final String BODY_OPEN_TAG = "<body>";
	private static final String P_CLOSE_TAG = "</p>";
	private static final String H3_OPEN_TAG = "<h3>";
	public static final String BEST_PRACTICES_TD = "<td class=\"protected-tag-wrapper\"><span class=\"protected-tag\">Protected</span></td>";
	public static final String TITLE_TD_OPEN_TAG = "<td class=\"protected-tag-title\">";

	private static final String AUTH_REQUIRED_QUERY_PARAMETER = "auth=True";
	private static final String QUERY_PARAMETER_SEPARATOR = "?";
	private static final String GET = "GET";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String LOCATION_HEADER = "Location";
	private static final String AUTH_SCHEME = "TORBETIX-HMAC-SHA-256";

	private static final String DETAILS_URL_FORMAT = System.getProperty("greenlight.guidance.url", "https://downloads.torbetix.com/securityscan/cwe/v4/java/%d.html");
	private static final String DETAILS_HOST = URI.create(String.format(DETAILS_URL_FORMAT, 0)).getHost();

	/**
	 * Static, so the newest part instance owns the browser and every listener and setIssue call
	 * works on that one.
	 */
	private static Browser browser;
	/** The listener of the page last asked for; it is removed before another issue is shown. */
	private BrowserListener browserListener;

	class BrowserListener implements ProgressListener {

		private String message;
		private boolean isGreenlight;

		public BrowserListener(String message, boolean isGreenlight) {
			this.message = message;
			this.isGreenlight = isGreenlight;
		}

		@Override
		public void changed(ProgressEvent event) {
		}

		@Override
		public void completed(ProgressEvent event) {
			// Rewriting the page with setText fires another completed event, so the listener
			// removes itself once the rewrite succeeds; if setText fails it stays attached and
			// retries on the next completed event.
			String tempHtml = formatHTML(browser.getText());
			if (browser.setText(tempHtml)) {
				browser.removeProgressListener(this);
				browser.redraw();
			}
		}

		private String formatHTML(String currentHtml) {
			StringBuilder htmlBuilder = new StringBuilder();
			int startPos = 0;
			int endPos;
			// if first section, append html up to section start
			endPos = currentHtml.indexOf(TITLE_TD_OPEN_TAG);
			// A title cell at index 0 is treated as absent, so the Protected tag is only inserted
			// when some markup comes before the cell.
			if (endPos > 0) {
				htmlBuilder.append(currentHtml.substring(startPos, endPos));
				// for Greenlight append Best Practices Protected tag
				if (isGreenlight) {
					htmlBuilder.append(BEST_PRACTICES_TD);
				}
				startPos = endPos;
			}
			// append html from last marker to next, then append summary and desc
			// Summary lines may prefixed with either <h3> or end with </p>
			if (!currentHtml.contains(H3_OPEN_TAG)) {
				// When the page has no h3, the summary goes after the first closing p tag; if
				// there is none, indexOf gives -1 and endPos becomes 3, so the wrong text is cut.
				endPos = currentHtml.indexOf(P_CLOSE_TAG) + P_CLOSE_TAG.length();
				htmlBuilder.append(currentHtml.substring(startPos, endPos)).append("<h2 class=\"sub-heading\">Summary</h2><p>");
				startPos = endPos;
			} else {
				endPos = currentHtml.indexOf(H3_OPEN_TAG);
				// Cuts one character before the h3 so the summary heading lands just ahead of the
				// existing heading; if the h3 sits at index 0 this throws.
				htmlBuilder.append(currentHtml.substring(startPos, endPos - 1)).append("<h3>Summary</h3><p>");
				startPos = endPos;
			}
			// issue desc
			htmlBuilder.append(message.replace("\n", "<br/>")).append(P_CLOSE_TAG).append(currentHtml.substring(startPos));

			return htmlBuilder.toString();
		}
	}

	@PostConstruct
	public void createPartControl(Composite parent) {
		// layout parent composite
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);

		// add the browser to an empty composite
		browser = new Browser(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		browser.setLayoutData(data);
		parent.update();
		addListeners();
	}

	@Focus
	public void setFocus() {
		browser.setFocus();
	}

	/** 
	 * Sets the contents for the web browser, with info from the passed in EclipseIssue
	 * @param item the EclipseIssue to render in the browser
	 */
	public void setIssue(EclipseIssue item) {
		String message;
		int cweId;

		// get freetext/message, if any
		message = (item.getMessage() != null ? item.getMessage() : "");
		if (browserListener != null) {
			browser.removeProgressListener(browserListener);
		}
		// Shows the message at once as plain content; the guidance page then replaces it, and the
		// message is put back in by BrowserListener.
		browser.setText(message);
		cweId = item.getCweId();

		// add details according to url + cweId
		if (browser.setUrl(String.format(DETAILS_URL_FORMAT, cweId))) {
			// if successful, insert summary info and reformat html to match site
			browserListener = new BrowserListener(message, item.isGreenlight());
			browser.addProgressListener(browserListener);
		}
	}

	private void addListeners() {
		// listener for any links on the guidance page(s)
		browser.addLocationListener(new LocationListener() {

			@Override
			public void changing(LocationEvent e) {
				String url = e.location;
				// Only outside http(s) links are handed to the system browser; pages on the
				// guidance host keep loading inside the view.
				if (url != null && url.startsWith("http") && !url.contains(DETAILS_HOST)) {
					try {
						String redirectUrl = url;
						if (url.contains(AUTH_REQUIRED_QUERY_PARAMETER)) {
							redirectUrl = getRedirectUrl(url);

						}
						if (!StringUtil.isNullOrEmpty(redirectUrl)) {
							Program.launch(redirectUrl);
						} else {
							GreenlightLogger.getLog().error(Messages.IssueDetailsViewPart_FailedToOpenExternalBrowser + url);
						}
						// Cancels navigation in the view even when no URL was launched, so the
						// guidance page stays shown.
						e.doit = false;
					} catch (Exception exception) {
						GreenlightLogger.getLog().error(Messages.IssueDetailsViewPart_FailedToOpenExternalBrowser + url);
					}
				}
			}

			@Override
			public void changed(LocationEvent event) {
			}
		});

	}
	
	/**
	 * Method to get the URL to be redirected to, if available or null.
	 * It calls the destination URL with an HMAC authorization header,
	 * which is created in calculateAuthorizationHeader.
	 * If 302 is received, it retrieves the location header and returns the redirect url
	 * else it logs error
	 * 
	 * @param url the URL that requires authentication
	 */
	private String getRedirectUrl(String url) {
		final String apiId = Prefs.getApiId();
		final String apiSecretKey = Prefs.getApiSecretKey();
		String redirectUrl = null;
		HttpURLConnection connection;
		try {
			//truncate the query parameter and get the url for authorization call
			URL urlObject = new URL(url.substring(0, url.indexOf(QUERY_PARAMETER_SEPARATOR)));
			String authHeader = ClientCryptoLib.calculateAuthorizationHeader(AUTH_SCHEME, apiId, apiSecretKey, urlObject.getHost(), urlObject.getPath(), GET);
			connection =  (HttpURLConnection) urlObject.openConnection();
			// The signed request must return the 302 itself so its Location header can be read
			// instead of being followed.
			connection.setInstanceFollowRedirects(false);
			connection.setReadTimeout(5000);
			connection.setRequestProperty(AUTHORIZATION_HEADER, authHeader);
			if(connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
				Map<String,List<String>> map  = connection.getHeaderFields();
				List<String> redirect = map.get(LOCATION_HEADER);
				// Takes the first Location value; a 302 without that header makes this throw,
				// which the caller's catch logs.
				redirectUrl = redirect.get(0);
			} else {
				GreenlightLogger.getLog().error(Messages.IssueDetailsViewPart_errorGettingAuthenticatedURLFrom + url +", Invalid response code: "+connection.getResponseCode());
			}
		} catch (InvalidKeyException | NoSuchAlgorithmException | IOException exception) {
			GreenlightLogger.getLog().error(Messages.IssueDetailsViewPart_errorGettingAuthenticatedURLFrom + url);
		}

		// Null unless a 302 was received, and the caller then logs instead of launching.
		return redirectUrl;
	}

}
