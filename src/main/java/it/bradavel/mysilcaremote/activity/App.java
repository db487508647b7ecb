/*
 * Holds process-wide state for the app. onCreate stores the single instance in a static field,
 * sets up Firebase analytics, storage and auth, detects tablet layout and loads saved settings
 * into fields. Other code reaches it through the static getters and uses it as the gateway to the
 * "app_pref" preferences, analytics events and the Room database. The static accessors and every
 * preference method depend on onCreate having run, since sInstance and sSharedPreferences stay
 * null until then.
 */
package it.bradavel.mysilcaremote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import it.bradavel.mysilcaremote.BuildConfig;
import it.bradavel.mysilcaremote.R;
import it.bradavel.mysilcaremote.data.room.RoomDatabase;

public class App extends MultiDexApplication {
	/**
	 * Static flag read by the detail screen; when true, onResume and onPause skip the OTG
	 * connection check and listener registration.
	 */
	public static boolean withoutCheckOtgConnected = false;
	private static App sInstance;
	public static SharedPreferences sSharedPreferences;
	private FirebaseAnalytics mFirebaseAnalytics; //firebase
	private boolean mIsTablet;
	private StorageReference mStorageReference;
	private FirebaseAuth mFirebaseAuth;
	private boolean fromSimilarTlc = false;
	private int brand;
	private boolean unofficialModels;
	private boolean bluetoothTypeSelected;

	private void checkIfTablet() {
		String sizeQualifier = getString(R.string.resolution);

		// True only when the resolution string resource resolves to "sw600dp" or "sw720dp"; the
		// resource picks its value from the device's smallest-width qualifier.
		mIsTablet = "sw600dp".equals(sizeQualifier) || "sw720dp".equals(sizeQualifier);
	}

	public static Context getContext() {
		return App.sInstance.getApplicationContext();
	}

	public static App getInstance() {
		return sInstance;
	}

	public static boolean isTablet() {
		return App.sInstance.mIsTablet;
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	public int getBrand() {
		return brand;
	}

	public RoomDatabase getDatabase() {
		return RoomDatabase.getInstance(this);
	}

	public FirebaseAuth getFirebaseAuth() {
		return mFirebaseAuth;
	}

	public String getLastDateNews() {
		// Returns "0" when no news date has been stored yet.
		return App.sSharedPreferences.getString("PREFS_LAST_NEWS_DATE", "0");
	}

	public boolean getOnBoardProgrammableOptionPreference() {
		return App.sSharedPreferences.getBoolean("PREF_SEARCH_OPTION_PROGRAMMABLE", false);
	}

	public StorageReference getStorageReference() {
		return mStorageReference;
	}

	public boolean isBluetoothTypeSelected() {
		return bluetoothTypeSelected;
	}

	public boolean isFromSimilarTlc() {
		return fromSimilarTlc;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mStorageReference = FirebaseStorage.getInstance().getReference();
		mFirebaseAuth = FirebaseAuth.getInstance();
		// The sign-in runs asynchronously and its result is not awaited, so getCurrentUser can
		// still be null when a screen first checks it.
		mFirebaseAuth.signInWithEmailAndPassword(BuildConfig.authEmail, BuildConfig.authPsw);
		checkIfTablet();
		// Must be assigned before the setter calls below, because setBrand and
		// setUseUnofficialModels write through sSharedPreferences.
		sSharedPreferences = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		// Reading the stored value and passing it to the setter writes the same value back, which
		// keeps the field and the stored preference in step; the default brand is 0.
		setBrand(sSharedPreferences.getInt("BRAND_SELECTED", 0));
		setUseUnofficialModels(sSharedPreferences.getBoolean("UNOFFICIAL_MODELS", false));
	}

	public void setBluetoothTypeSelected(boolean value) {
		this.bluetoothTypeSelected = value;
	}


	public void setBrand(int brand) {
		this.brand = brand;
		App.sSharedPreferences.edit().putInt("BRAND_SELECTED", brand).apply();
	}

	public void setFromSimilarTlc(boolean fromSimilarTlc) {
		this.fromSimilarTlc = fromSimilarTlc;
	}

	public void setLastDateNews(String date) {
		App.sSharedPreferences.edit().putString("PREFS_LAST_NEWS_DATE", date).apply();
	}

	public void setOnBoardProgrammableOptionPreference(boolean show) {
		App.sSharedPreferences.edit().putBoolean("PREF_SEARCH_OPTION_PROGRAMMABLE", show).apply();
	}

	public void setUpdateDownloaded(boolean value) {
		App.sSharedPreferences.edit().putBoolean("PREF_UPDATE_DOWNLOADED", value).apply();
	}

	public void setUseUnofficialModels(boolean selected) {
		this.unofficialModels = selected;
		App.sSharedPreferences.edit().putBoolean("UNOFFICIAL_MODELS", selected).apply();
	}

	public void trackAnalyticsFirebaseEvent(Activity activity, String eventName, Bundle bundle) {
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public void trackAnalyticsFirebaseEvent(Activity activity, String eventName, String paramName, String paramValue) {
		Bundle bundle = new Bundle();
		bundle.putString(paramName, paramValue);
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public void trackScreenView(String eventName, Activity activity) {
		mFirebaseAnalytics.setCurrentScreen(activity, eventName, null);
	}

	public boolean updateIsDownloaded() {
		return App.sSharedPreferences.getBoolean("PREF_UPDATE_DOWNLOADED", false);
	}

	public boolean useUnofficialModels() {
		// Unofficial models count only on the non-Bluetooth path: with unofficialModels true and
		// bluetoothTypeSelected true, the result is false.
		return !bluetoothTypeSelected && unofficialModels;
	}
}
