/*
 * Lists the saved servers and logs into a chosen one, then hands the session to WebViewActivity.
 * Server slots live in the ServerPrefs SharedPreferences under index-suffixed keys. loadServers
 * builds one row per slot, and a lone saved server with stored credentials is logged into
 * automatically unless the launching intent sets no_autologin. A login first picks a base URL: on
 * Wi-Fi it probes /status/ on the local hostname, then on the local IP, then falls back to the
 * remote host over HTTPS; off Wi-Fi it goes straight to the remote host. The credentials are
 * posted to /fapi/android/ under that base URL, and on success the token is saved and passed to
 * the web view; a refusal from the server offers to edit the server instead.
 */
package com.dalrilix.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Every network step is an asynchronous Volley request whose callbacks run on the main thread, so
 * each fallback decision is made inside the previous request's error listener rather than by
 * blocking.
 */
public class MainActivity extends AppCompatActivity {

	private static final String TAG = "ANDROID";
	/**
	 * Slot i keeps serverName+i, serverIP+i (local hostname), serverLocalIp+i, username+i,
	 * password+i and remoteCode+i (remote host), for i from 0 to serverCount-1. The same file also
	 * holds the unsuffixed values of the last successful login and defaultServer.
	 */
	private static final String PREFS_NAME = "ServerPrefs";

	private LinearLayout serverListLayout;
	/**
	 * Created in onCreate before any request can be made, shared by every probe and login, and
	 * stopped in onDestroy.
	 */
	private RequestQueue queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		queue = Volley.newRequestQueue(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		applyInsets();

		// Read before the auto-login decision; the flag only suppresses auto-login, and the list
		// is built either way.
		boolean noAutoLogin = getIntent().getBooleanExtra("no_autologin", false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NotificationManagerCompat.from(this).areNotificationsEnabled();
		}

		FirebaseMessaging.getInstance().getToken()
				.addOnSuccessListener(token -> Log.d("FCM", "TOKEN (manual): " + token));

		serverListLayout = findViewById(R.id.serverList);
		findViewById(R.id.addServerButton).setOnClickListener(v ->
				startActivity(new Intent(this, SearchServerActivity.class))
		);

		// Auto-login only enqueues requests, so loadServers below still runs and the list is shown
		// until the web view is opened.
		if (!noAutoLogin) {
			tryAutoLogin();
		}

		// Removes the flag from the intent held by this activity once it has been read, so later
		// reads of getIntent() do not see it.
		getIntent().removeExtra("no_autologin");
		loadServers();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent itself is not inspected and auto-login is not retried; the list is rebuilt so
		// slots added or changed elsewhere appear.
		loadServers();
	}

	/**
	 * Returns false and does nothing when there is not exactly one server, so with zero or several
	 * slots the user picks from the list. Unlike a row click, it does not write defaultServer.
	 */
	private boolean tryAutoLogin() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		int serverCount = prefs.getInt("serverCount", 0);
		if (serverCount != 1) return false;

		int index = 0;

		String name = prefs.getString("serverName" + index, null);
		String localHost = prefs.getString("serverIP" + index, null);
		String localIp = prefs.getString("serverLocalIp" + index, null);
		String username = prefs.getString("username" + index, null);
		// The stored value passes through PasswordCipher.decrypt before use; when it or the
		// username comes back null, auto-login is skipped.
		String password = PasswordCipher.decrypt(prefs.getString("password" + index, null));
		String remoteHost = prefs.getString("remoteCode" + index, null);

		if (username == null || password == null) return false;

		tryPreferredLogin(index, name, localHost, localIp, remoteHost, username, password);
		return true;
	}

	/**
	 * Records the tapped slot as defaultServer before starting the same login path that auto-login
	 * uses.
	 */
	private void handleServerClick(int index,
								   String name,
								   String localHost,
								   String localIp,
								   String username,
								   String password,
								   String remoteHost) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		prefs.edit().putInt("defaultServer", index).apply();

		tryPreferredLogin(index, name, localHost, localIp, remoteHost, username, password);
	}

	private void tryPreferredLogin(int serverIndex,
								   String name,
								   String localHost,
								   String localIp,
								   String remoteHost,
								   String username,
								   String password) {

		// Wi-Fi is used as the sign that the local addresses may be reachable; on any other
		// transport, or with no active network, the local probes are skipped.
		boolean wifiConnected = isWifiConnected();

		Log.d("CONNECT", "====================");
		Log.d("CONNECT", "WiFi = " + wifiConnected);
		Log.d("CONNECT", "LOCAL HOST = " + localHost);
		Log.d("CONNECT", "LOCAL IP = " + localIp);
		Log.d("CONNECT", "REMOTE HOST = " + remoteHost);
		Log.d("CONNECT", "====================");

		if (wifiConnected) {
			checkLocalReachabilityAndLogin(
					serverIndex, name, localHost, localIp, remoteHost, username, password
			);
		} else {
			// Off Wi-Fi there is no local fallback, so a missing remote host ends the attempt with
			// a toast.
			if (remoteHost == null || remoteHost.isEmpty()) {
				toast("Chýba vzdialená adresa servera");
				return;
			}

			Log.d("CONNECT", "USING REMOTE HTTPS DIRECTLY");

			loginWithCredentials(
					serverIndex,
					name,
					localHost,
					localIp,
					remoteHost,
					"https://" + normalizeHost(remoteHost),
					username,
					password
			);
		}
	}

	private void checkLocalReachabilityAndLogin(int serverIndex,
												String name,
												String localHost,
												String localIp,
												String remoteHost,
												String username,
												String password) {

		if (localHost != null && !localHost.isEmpty()) {
			tryLocalHostname(
					serverIndex, name, localHost, localIp, remoteHost, username, password
			);
			return;
		}

		if (localIp != null && !localIp.isEmpty()) {
			tryLocalIp(
					serverIndex, name, localHost, localIp, remoteHost, username, password
			);
			return;
		}

		if (remoteHost != null && !remoteHost.isEmpty()) {
			fallbackToRemote(
					serverIndex, name, localHost, localIp, remoteHost, username, password
			);
			return;
		}

		toast("Server nie je dostupný");
	}

	private void tryLocalHostname(int serverIndex,
								  String name,
								  String localHost,
								  String localIp,
								  String remoteHost,
								  String username,
								  String password) {

		// Local traffic uses plain HTTP; the base URL is kept without a trailing slash, because
		// the login and web view URLs append paths that start with "/".
		String localBase = "http://" + normalizeHost(localHost);
		String statusUrl = localBase + "/status/";

		Log.d("CONNECT", "TRY LOCAL HOSTNAME STATUS URL = " + statusUrl);

		StringRequest request = new StringRequest(
				Request.Method.GET,
				statusUrl,
				response -> {
					Log.d("CONNECT", "LOCAL HOSTNAME STATUS OK");
					Log.d("CONNECT", "USING LOCAL HOSTNAME HTTP = " + localBase);

					loginWithCredentials(
							serverIndex,
							name,
							localHost,
							localIp,
							remoteHost,
							localBase,
							username,
							password
					);
				},
				error -> {
					// Any failure, whether a timeout, a refused connection or a non-2xx status,
					// moves on to the next address, with the local IP tried before the remote
					// host.
					Log.e("CONNECT", "LOCAL HOSTNAME STATUS FAILED = " + error.toString());

					if (error.networkResponse != null) {
						Log.e("CONNECT", "LOCAL HOSTNAME STATUS CODE = " + error.networkResponse.statusCode);
					}

					if (localIp != null && !localIp.isEmpty()) {
						Log.d("CONNECT", "TRY LOCAL IP NEXT = " + localIp);

						tryLocalIp(
								serverIndex,
								name,
								localHost,
								localIp,
								remoteHost,
								username,
								password
						);
						return;
					}

					if (remoteHost != null && !remoteHost.isEmpty()) {
						fallbackToRemote(
								serverIndex,
								name,
								localHost,
								localIp,
								remoteHost,
								username,
								password
						);
						return;
					}

					toast("Server nie je dostupný");
				}
		);

		// 2500 ms timeout with zero retries, so a dead local address costs one attempt of about
		// 2.5 s before the next stage starts.
		request.setRetryPolicy(new DefaultRetryPolicy(
				2500,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
		));

		queue.add(request);
	}

	/**
	 * Last local stage: its failure goes straight to the remote host, or to the unavailable toast
	 * if none is stored.
	 */
	private void tryLocalIp(int serverIndex,
							String name,
							String localHost,
							String localIp,
							String remoteHost,
							String username,
							String password) {

		String localBase = "http://" + normalizeHost(localIp);
		String statusUrl = localBase + "/status/";

		Log.d("CONNECT", "TRY LOCAL IP STATUS URL = " + statusUrl);

		StringRequest request = new StringRequest(
				Request.Method.GET,
				statusUrl,
				response -> {
					Log.d("CONNECT", "LOCAL IP STATUS OK");
					Log.d("CONNECT", "USING LOCAL IP HTTP = " + localBase);

					loginWithCredentials(
							serverIndex,
							name,
							localHost,
							localIp,
							remoteHost,
							localBase,
							username,
							password
					);
				},
				error -> {
					Log.e("CONNECT", "LOCAL IP STATUS FAILED = " + error.toString());

					if (error.networkResponse != null) {
						Log.e("CONNECT", "LOCAL IP STATUS CODE = " + error.networkResponse.statusCode);
					}

					if (remoteHost != null && !remoteHost.isEmpty()) {
						fallbackToRemote(
								serverIndex,
								name,
								localHost,
								localIp,
								remoteHost,
								username,
								password
						);
						return;
					}

					toast("Server nie je dostupný");
				}
		);

		request.setRetryPolicy(new DefaultRetryPolicy(
				2500,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
		));

		queue.add(request);
	}

	/**
	 * Reached only after the callers have checked that remoteHost is non-empty; it builds the same
	 * HTTPS base URL as the off-Wi-Fi path.
	 */
	private void fallbackToRemote(int serverIndex,
								  String name,
								  String localHost,
								  String localIp,
								  String remoteHost,
								  String username,
								  String password) {

		Log.d("CONNECT", "FALLBACK TO REMOTE HTTPS = https://" + normalizeHost(remoteHost));

		loginWithCredentials(
				serverIndex,
				name,
				localHost,
				localIp,
				remoteHost,
				"https://" + normalizeHost(remoteHost),
				username,
				password
		);
	}

	private void loginWithCredentials(int serverIndex,
									  String name,
									  String localHost,
									  String localIp,
									  String remoteHost,
									  String baseUrl,
									  String username,
									  String password) {

		final String androidUrl = baseUrl + "/fapi/android/";

		Log.d("CONNECT", "LOGIN BASE URL = " + baseUrl);
		Log.d("CONNECT", "FULL LOGIN URL = " + androidUrl);

		// Runs synchronously before the request is queued, so the WebView's old cookies and
		// storage are cleared before this login's cookie can be saved by parseNetworkResponse.
		clearWebViewSession();

		StringRequest request = new StringRequest(
				Request.Method.POST,
				androidUrl,
				response -> {
					handleAndroidLoginSuccess(
							serverIndex,
							name,
							baseUrl,
							username,
							password,
							response
					);
				},
				error -> {
					Log.e("ANDROID", "Credential login failed", error);

					// Only a reply from the server can refuse the password; a timeout or no connection has none.
					if (error.networkResponse == null) {
						toast("Server nie je dostupný");
						return;
					}

					// Any HTTP error status, not only one that explicitly rejects the password,
					// leads to this dialog.
					showPasswordUpdateDialog(
							serverIndex,
							name,
							localHost,
							localIp,
							username,
							password,
							remoteHost
					);
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("login", username);
				params.put("password", password);
				return params;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// Runs on a Volley worker thread when the response arrives, before the body is
				// parsed, so the WebView cookie store already holds the session cookie when the
				// success listener opens the web view. For error statuses this override is not
				// reached, so no cookie is stored.
				saveCookieIfPresent(baseUrl, response);
				return super.parseNetworkResponse(response);
			}
		};

		request.setRetryPolicy(new DefaultRetryPolicy(
				4000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
		));

		queue.add(request);
	}

	private void handleAndroidLoginSuccess(int serverIndex,
										   String name,
										   String baseUrl,
										   String username,
										   String usedPassword,
										   String response) {

		try {
			// Expects a body shaped like {"value":{"token":...,"device_token":...,"user":...}}; a
			// body that is not JSON throws and ends in the catch below with a toast.
			JSONObject json = new JSONObject(response);
			JSONObject value = json.optJSONObject("value");

			String token = value != null ? value.optString("token", null) : null;
			String deviceToken = value != null ? value.optString("device_token", null) : null;
			// When the server omits user, the login name that was typed is kept as the slot's
			// username.
			String user = value != null ? value.optString("user", username) : username;

			if (token == null || token.isEmpty()) {
				toast("Login failed (no token)");
				return;
			}

			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();

			// posledné funkčné
			e.putString("baseUrl", baseUrl);
			e.putString("android_token", token);
			e.putString("device_token", deviceToken);
			e.putString("serverName", name);

			// Writes back into slot serverIndex, so a successful login refreshes that slot's
			// username and, when known, its name and password.
			e.putString("username" + serverIndex, user);

			if (name != null) {
				e.putString("serverName" + serverIndex, name);
			}

			if (usedPassword != null && !usedPassword.isEmpty()) {
				// Stores the password that just worked, passed through PasswordCipher.encrypt,
				// keeping the slot in step with what the server accepted.
				e.putString("password" + serverIndex, PasswordCipher.encrypt(usedPassword));
			}

			// apply() writes asynchronously, but the in-memory preferences are already updated, so
			// WebViewActivity sees the new values.
			e.apply();

			String openUrl = baseUrl + "/?android_token=" + token;

			Intent i = new Intent(MainActivity.this, WebViewActivity.class);
			i.putExtra("url", openUrl);
			i.putExtra("baseUrl", baseUrl);

			i.putExtra("serverName", name);
			i.putExtra("serverIndex", serverIndex);

			i.putExtra("androidToken", token);

			Log.d("ANDROID", "OPEN WEBVIEW URL = " + baseUrl + "/?android_token=<redacted>");
			Log.d("ANDROID", "OPEN WEBVIEW BASEURL = " + baseUrl);
			Log.d("ANDROID", "OPEN WEBVIEW TOKEN = <redacted>");

			startActivity(i);

		} catch (Exception e) {
			Log.e("ANDROID", "JSON error", e);
			toast("Chyba odpovede servera");
		}
	}

	private void showPasswordUpdateDialog(int serverIndex,
										  String name,
										  String localHost,
										  String localIp,
										  String username,
										  String password,
										  String remoteHost) {

		// The title falls back from the slot name to the local hostname, then to the local IP; the
		// remote host is never shown.
		String displayTarget = localHost;

		if ((displayTarget == null || displayTarget.isEmpty()) && localIp != null) {
			displayTarget = localIp;
		}

		new AlertDialog.Builder(this)
				.setTitle("Prihlásenie zlyhalo")
				.setMessage(
						"Uložené heslo pre server "
								+ (name != null ? name : displayTarget)
								+ " pravdepodobne už nie je platné. Ak ste ho zmenili, upravte heslo servera v aplikácii."
				)
				.setPositiveButton("Upraviť", (dialog, which) -> {
					// Goes through openDetails, so editing the password also requires
					// authentication.
					openDetails(name, localHost, localIp, username, password, remoteHost, serverIndex);
				})
				.setNegativeButton("Zrušiť", null)
				.show();
	}

	private void saveCookieIfPresent(String baseUrl, NetworkResponse response) {
		if (response == null || response.headers == null) return;

		// Tries both spellings of the header name so the lookup works whether or not the header
		// map's keys compare case-sensitively.
		String cookie = response.headers.get("Set-Cookie");

		if (cookie == null) {
			cookie = response.headers.get("set-cookie");
		}

		if (cookie != null) {
			CookieManager cm = CookieManager.getInstance();
			// Cookies are accepted explicitly before storing, then flushed to persistent storage
			// so the WebView reads the cookie even when it runs in a new activity.
			cm.setAcceptCookie(true);
			cm.setCookie(baseUrl, cookie);
			cm.flush();

			Log.d("COOKIE", "Saved cookie for " + baseUrl);
		}
	}

	private boolean isWifiConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) return false;

		Network net = cm.getActiveNetwork();
		if (net == null) return false;

		NetworkCapabilities caps = cm.getNetworkCapabilities(net);

		// True only when the active network has a Wi-Fi transport.
		return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	private void loadServers() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int serverCount = prefs.getInt("serverCount", 0);

		// Clears the old rows first, because this runs again from onNewIntent and would otherwise
		// append duplicates.
		serverListLayout.removeAllViews();

		for (int i = 0; i < serverCount; i++) {
			String name = prefs.getString("serverName" + i, null);
			String localHost = prefs.getString("serverIP" + i, null);
			String localIp = prefs.getString("serverLocalIp" + i, null);
			String username = prefs.getString("username" + i, null);
			String password = PasswordCipher.decrypt(prefs.getString("password" + i, null));
			String remoteHost = prefs.getString("remoteCode" + i, null);

			// Slots that lack a name and both local addresses are skipped, so gaps in the index
			// range do not produce empty rows; indices stay tied to the stored slot numbers.
			if (name == null && localHost == null && localIp == null) continue;

			RelativeLayout row = new RelativeLayout(this);
			row.setBackgroundResource(R.drawable.rounded_button);
			row.setPadding(dp(16), dp(12), dp(16), dp(12));

			ImageView icon = new ImageView(this);
			// Generated ids are needed because the label's END_OF and START_OF rules below refer
			// to the icon and the info button by id.
			icon.setId(View.generateViewId());
			icon.setImageDrawable(resizeIcon(R.mipmap.house_foreground, dp(64), dp(64)));

			RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(dp(64), dp(64));
			lpIcon.addRule(RelativeLayout.ALIGN_PARENT_START);
			lpIcon.addRule(RelativeLayout.CENTER_VERTICAL);
			row.addView(icon, lpIcon);

			ImageButton info = new ImageButton(this);
			info.setId(View.generateViewId());
			info.setImageDrawable(resizeIcon(R.mipmap.info_foreground, dp(36), dp(36)));
			info.setBackgroundColor(Color.TRANSPARENT);

			RelativeLayout.LayoutParams lpInfo = new RelativeLayout.LayoutParams(dp(36), dp(36));
			lpInfo.addRule(RelativeLayout.ALIGN_PARENT_END);
			lpInfo.addRule(RelativeLayout.CENTER_VERTICAL);
			row.addView(info, lpInfo);

			Typeface mont = ResourcesCompat.getFont(this, R.font.montserrat);

			StringBuilder desc = new StringBuilder();

			if (localHost != null && !localHost.isEmpty()) {
				desc.append(localHost);
			}

			if (localIp != null && !localIp.isEmpty()) {
				// Addresses are stacked one per line, and the separator is added only when an
				// earlier line exists. Example: only localIp and remoteHost set give
				// "localIp\nremoteHost".
				if (desc.length() > 0) desc.append("\n");
				desc.append(localIp);
			}

			if (remoteHost != null && !remoteHost.isEmpty()) {
				if (desc.length() > 0) desc.append("\n");
				desc.append(remoteHost);
			}

			SpannableStringBuilder spannable = new SpannableStringBuilder();

			String title = (name != null ? name : "DALRILIX Server");
			SpannableString spannTitle = new SpannableString(title + "\n");
			// The 22 sp bold span covers the title without its trailing newline; the description
			// below gets 12 sp.
			spannTitle.setSpan(new AbsoluteSizeSpan(22, true), 0, title.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			SpannableString spannDesc = new SpannableString(desc.toString());
			spannDesc.setSpan(new AbsoluteSizeSpan(12, true), 0, desc.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannable.append(spannTitle).append(spannDesc);

			TextView label = new TextView(this);
			label.setText(spannable);
			label.setTypeface(mont);
			label.setTextColor(Color.WHITE);

			RelativeLayout.LayoutParams lpLabel =
					new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					);

			lpLabel.addRule(RelativeLayout.END_OF, icon.getId());
			lpLabel.addRule(RelativeLayout.START_OF, info.getId());
			lpLabel.addRule(RelativeLayout.CENTER_VERTICAL);
			lpLabel.setMargins(dp(12), 0, dp(12), 0);
			row.addView(label, lpLabel);

			// The loop variable changes on each iteration, so a final copy is captured by the
			// click lambdas.
			final int serverIndex = i;

			row.setOnClickListener(v ->
					handleServerClick(
							serverIndex,
							name,
							localHost,
							localIp,
							username,
							password,
							remoteHost
					)
			);

			info.setOnClickListener(v ->
					openDetails(
							name,
							localHost,
							localIp,
							username,
							password,
							remoteHost,
							serverIndex
					)
			);

			LinearLayout.LayoutParams lpRow =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					);
			lpRow.setMargins(0, dp(8), 0, dp(8));

			serverListLayout.addView(row, lpRow);
		}
	}

	private void openDetails(String name,
							 String localHost,
							 String localIp,
							 String username,
							 String password,
							 String remoteHost,
							 int idx) {

		// The intent, password included, is built now but started only from the success callback;
		// a failed or cancelled prompt leaves the user on this screen.
		Intent details = new Intent(this, ServerDetailsActivity.class);

		details.putExtra("serverName", name);
		details.putExtra("serverIP", localHost);
		details.putExtra("localIp", localIp);
		details.putExtra("username", username);
		details.putExtra("password", password);
		details.putExtra("remoteCode", remoteHost);
		details.putExtra("server", idx);

		Executor executor = ContextCompat.getMainExecutor(this);

		BiometricPrompt prompt =
				new BiometricPrompt(
						this,
						executor,
						new BiometricPrompt.AuthenticationCallback() {
							@Override
							public void onAuthenticationSucceeded(
									@NonNull BiometricPrompt.AuthenticationResult result) {
								startActivity(details);
							}
						}
				);

		BiometricPrompt.PromptInfo info =
				new BiometricPrompt.PromptInfo.Builder()
						.setTitle("Overenie identity")
						.setAllowedAuthenticators(
								BiometricManager.Authenticators.BIOMETRIC_STRONG
										| BiometricManager.Authenticators.DEVICE_CREDENTIAL
						)
						.build();

		prompt.authenticate(info);
	}

	private String normalizeHost(String host) {
		// Trims surrounding spaces, so " host " and "host" build the same URL; null becomes an
		// empty string.
		return host == null ? "" : host.trim();
	}

	private void clearWebViewSession() {
		// Wrapped so that a WebView or storage failure never blocks the login request that
		// follows.
		try {
			CookieManager cm = CookieManager.getInstance();
			cm.removeAllCookies(null);
			cm.flush();
			WebStorage.getInstance().deleteAllData();
		} catch (Throwable ignored) {
		}
	}

	private int dp(int v) {
		// Converts dp to pixels and truncates. Example: 16 dp at density 2.75 is 44.0 px, cast to
		// 44.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				v,
				getResources().getDisplayMetrics()
		);
	}

	private Drawable resizeIcon(int resId, int w, int h) {
		Bitmap src = BitmapFactory.decodeResource(getResources(), resId);
		// Decodes the full resource and scales it with filtering to exactly w by h pixels,
		// whatever the source aspect.
		Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
		return new BitmapDrawable(getResources(), scaled);
	}

	private void applyInsets() {
		View root = findViewById(R.id.rootLayout);
		if (root == null) return;

		// The base padding is captured once so that repeated inset passes add the status bar
		// height to the same value instead of accumulating.
		final int basePl = root.getPaddingLeft();
		final int basePt = root.getPaddingTop();
		final int basePr = root.getPaddingRight();
		final int basePb = root.getPaddingBottom();

		root.setOnApplyWindowInsetsListener((v, insets) -> {
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
			// Only the top padding grows, by the system-bar inset; the bottom keeps its base
			// value.
			v.setPadding(basePl, basePt + bars.top, basePr, basePb);
			// Returning the insets unconsumed lets child views still receive them.
			return insets;
		});

		// Asks for a dispatch now, so the listener runs even if insets were already delivered
		// before it was set.
		root.requestApplyInsets();
	}

	private void toast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// Finishes this activity and those below it in the task with the same affinity, so back
		// leaves the app instead of returning to an earlier screen.
		finishAffinity();
	}

	@Override
	protected void onDestroy() {
		// Stops the shared queue's dispatcher threads so that requests queued by this activity are
		// not processed after it is destroyed.
		queue.stop();
		super.onDestroy();
	}


}
