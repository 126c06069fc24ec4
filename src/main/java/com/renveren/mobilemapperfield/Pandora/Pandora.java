/*
 * Registers app options against a remote popn service and keeps the outcome in default
 * SharedPreferences. Registration fetches the popn record, then either claims it for this device
 * with a POST or accepts it if it is already bound here. Verification re-fetches a stored record
 * and compares its serial and option. Every result ends in sendSuccess or sendFailure, which clear
 * the checking flag, stamp the check time and broadcast the result; mContext must be set before a
 * request, since the asynchronous callbacks use it.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpURLConnection;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Class that checks option/app registration and ongoing validity against the POPN website.
 * <p>
 * For now we return true after the 1st successful popn registration.
 */
public class Pandora {

  private static final String PANDORA_RESPONSE_PREF =
      "com.renveren.mobilemapperfield.pandora";
  private static final String PANDORA_IS_CHECKING = "comp.spectrapreicison.mmfield.pandora_checking";
  private static final String PANDORA_CHECK_TIME_PREF =
      "com.renveren.mmfield.pandora_check_time";
  /**
   * 24 × 3,600,000 ms = 86,400,000 ms; a check newer than this counts as valid.
   */
  private static final long PANDORA_CHECK_TIMEOUT = 24 * 3600000;  // 24 hours
  public static final String EXTRA_OPTION = "com.renveren.mmfield.pandora.option";
  public static final String SUCCESS = "com.renveren.mobilemapperfield.pandora.success";
  public static final String FAILURE = "com.renveren.mobilemapperfield.pandora.failure";
  public static final String STATUS = "com.renveren.mobilemapperfield.pandora.status";
  public static final String EXTRA_TASK = "task";
  public static final int REGISTRATION_TASK = 0;
  public static final int VERIFY_TASK = 1;
  private Context mContext;

  /**
   * Per-option keys are built as prefix, dot, option code, e.g. the checking flag for RAW_DATA is
   * PANDORA_IS_CHECKING + ".951".
   */
  private static String getKey(String option, String key) {
    return option + "." + key;
  }

  private static String getKey(OptionCode option) {
    return getKey(option.getCode());
  }

  /**
   * The stored response for code 950 lives under PANDORA_RESPONSE_PREF + ".950"; store,
   * unregisterOption and both isOptionRegistered and verifyOptionRegistration all build this same
   * key.
   */
  private static String getKey(final String key) {
    return PANDORA_RESPONSE_PREF + "." + key;
  }

  private static boolean isOptionRegistered(String response, OptionCode option) {
    // Only whether the stored JSON is non-empty decides; its contents are not inspected.
    boolean registered = !response.isEmpty();
    return registered;
  }

  public static boolean isOptionRegistered(OptionCode option, Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    final String optionName = getKey(option);

    return isOptionRegistered(sp.getString(optionName, ""), option);
  }

  public static boolean isOptionValidatingActive(OptionCode option,
                                                 Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    final String optionName = getKey(PANDORA_IS_CHECKING, option.mOptionCode);

    return sp.getBoolean(optionName, false);
  }

  public static boolean isOptionValidated(OptionCode option,
                                          Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    final String optionName = getKey(PANDORA_CHECK_TIME_PREF, option.mOptionCode);

    long timeOfLastCheck = sp.getLong(optionName, 0);
    long delay = System.currentTimeMillis() - timeOfLastCheck;

    // Valid only within 24 hours after the last check. A never-checked option reads 0, so the
    // delay equals the current epoch time and fails. A last check in the future gives a negative
    // delay and fails too.
    return delay < PANDORA_CHECK_TIMEOUT && delay > 0;
  }

  private void store(PopnInfo response) {
    // The whole record is saved as JSON under the response key of its own optionId, where
    // verifyOptionRegistration later parses it back.
    final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    String res = gson.toJson(response);
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor edit = sp.edit();
    edit.putString(getKey(response.optionId), res);
    edit.apply();
  }

  public enum OptionCode {
    APP("950", "107892-01"),
    RAW_DATA("951", "680547-51");

    private final String mOptionCode;
    private final String mPartNumber;

    OptionCode(String optionCode, String partNumber) {
      this.mOptionCode = optionCode;
      this.mPartNumber = partNumber;
    }

    public String getCode() {
      return mOptionCode;
    }

    public String getPartNumber() { return mPartNumber; }
  }

  public void unregisterOption(OptionCode option, Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();
    // Writing an empty string, rather than removing the key, is enough to make isOptionRegistered
    // report false.
    editor.putString(getKey(option.mOptionCode), "");
    editor.apply();
  }

  public void verifyOptionRegistration(OptionCode option, Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    final String optionName = getKey(option);

    String res = sp.getString(optionName, "");
    // If nothing is stored, or the record lacks a popn or a serial, the method returns with no
    // broadcast and no checking flag set.
    if (res.isEmpty()) {
      return;
    }

    Gson gson = new Gson();
    PopnInfo response = gson.fromJson(res, PopnInfo.class);

    if (response.popn.isEmpty()) {
      return;
    }

    if (response.hardwareSN.isEmpty()) {
      return;
    }

    // Set checking mode flag.
    SharedPreferences.Editor spe = sp.edit();
    final String checkOptionName = getKey(PANDORA_IS_CHECKING, option.mOptionCode);
    // The flag stays true until the callback's sendSuccess or sendFailure clears it, which is what
    // isOptionValidatingActive reports.
    spe.putBoolean(checkOptionName, true);
    spe.apply();

    // Ask for verification of this option.
    String sn = DeviceId.getSerialV2(context);
    mContext = context;
    // The callback gets the device's current ID and the serial saved at registration, and passes
    // if the server's record still names either one for the same option.
    mService.getInfo(response.popn, new CheckInfoResponse(sn, response.hardwareSN, option.mOptionCode));

  }

  private class CheckInfoResponse implements Callback<PopnInfo> {
    private String mHardwareSN;
    private String mHardwareSN2;
    private String mOptionCode;

    public CheckInfoResponse(String hardwareSN2, String hardwareSN, String optionCode) {
      this.mHardwareSN = hardwareSN;
      this.mHardwareSN2 = hardwareSN2;
      this.mOptionCode = optionCode;
    }

    @Override
    public void success(PopnInfo popnInfo, Response response) {
      // A reply missing its serial or option is treated like a popn bound elsewhere and reported
      // as POPN_IN_USE.
      boolean registered = popnInfo.hardwareSN != null && popnInfo.optionId != null;

      if (registered
              && (popnInfo.hardwareSN.equals(mHardwareSN) || popnInfo.hardwareSN.equals(mHardwareSN2))
              && popnInfo.optionId.equals(mOptionCode)) {
        sendSuccess(popnInfo.optionId, VERIFY_TASK);
      } else {
        sendFailure(Status.Kind.POPN_IN_USE, popnInfo.optionId, VERIFY_TASK);
      }
    }

    @Override
    public void failure(RetrofitError error) {
      // An HTTP 404 means the popn is unknown; any other error, including no response at all, is
      // SOMETHING_BAD. Both paths stamp the check time, so a failed check also counts toward the
      // 24-hour window.
      if ((error.getResponse() != null) && (error.getResponse().getStatus() == HttpURLConnection.HTTP_NOT_FOUND)) {
        sendFailure(Status.Kind.UNKNOWN_POPN, mOptionCode, VERIFY_TASK);
      } else {
        sendFailure(Status.Kind.SOMETHING_BAD, mOptionCode, VERIFY_TASK);
      }
    }
  }

  /**
   * Success and failure both clear the checking flag and record the current time, then broadcast
   * through LocalBroadcastManager so only receivers in this process hear it.
   */
  private void sendSuccess(String optionCode, int task) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor spe = sp.edit();
    final String optionName = getKey(PANDORA_IS_CHECKING, optionCode);
    spe.putBoolean(optionName, false);

    // Store checking time.
    final String checkOptionName = getKey(PANDORA_CHECK_TIME_PREF, optionCode);
    spe.putLong(checkOptionName, System.currentTimeMillis());

    spe.apply();

    Intent intent = new Intent(SUCCESS);
    intent.putExtra(EXTRA_OPTION, optionCode);
    intent.putExtra(EXTRA_TASK, task);

    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  private void sendFailure(Status.Kind status, String option, int task) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor spe = sp.edit();
    final String optionName = getKey(PANDORA_IS_CHECKING, option);
    spe.putBoolean(optionName, false);

    // Store checking time.
    final String checkOptionName = getKey(PANDORA_CHECK_TIME_PREF, option);
    spe.putLong(checkOptionName, System.currentTimeMillis());
    spe.apply();

    Intent intent = new Intent(FAILURE);
    intent.putExtra(STATUS, status.mStatus);
    intent.putExtra(EXTRA_OPTION, option);
    intent.putExtra(EXTRA_TASK, task);

    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);    // Only receivers in same process
  }

  /**
   * Record exchanged with the service and also saved as JSON by store; only popn, optionId and
   * hardwareSN are read in this class.
   */
  private static class PopnInfo {
    String passCode;
    String passcodeGenerationUTC;
    String popn;
    String optionId;
    String partNumber;
    String hardwareSN;
  }

  private static class DeviceInfo {
    String hardwareSN;

    DeviceInfo(String serial) {
      hardwareSN = serial;
    }
  }

  private interface PandoraApi {
    @POST("/services/PopnServices/v1/popns/{popn}")
    void registerPopn(@Path("popn") String popn, @Body DeviceInfo info, Callback<PopnInfo> response);

    @GET("/services/PopnServices/v1/popns/{popn}")
    void getInfo(@Path("popn") String popn, Callback<PopnInfo> response);
  }

  private class Auth implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
      String header = "USERNAME:PASSWORD";
      // Every request carries a Basic Authorization header; NO_WRAP keeps the Base64 text free of
      // line breaks, which a header value cannot contain.
      request.addHeader("Authorization", "Basic " + Base64.encodeToString(header.getBytes(), Base64.NO_WRAP));
    }
  }

  /**
   * Field initializers run in order, so mAdapter exists before mService is created from it; each
   * Pandora instance builds its own adapter.
   */
  private RestAdapter mAdapter = new RestAdapter.Builder()
      .setEndpoint("https://support.example")
      .setLogLevel(RestAdapter.LogLevel.NONE)
      .setRequestInterceptor(new Auth())
      .build();

  private PandoraApi mService = mAdapter.create(PandoraApi.class);

  private class RegistrationResponse implements Callback<PopnInfo> {
    @Override
    public void success(PopnInfo popnInfo, Response response) {
      store(popnInfo);
      // Storing the returned record after the POST is what makes isOptionRegistered report true
      // from then on.
      sendSuccess(popnInfo.optionId, REGISTRATION_TASK);
    }

    @Override
    public void failure(RetrofitError error) {
      // The option code is not known in this callback, so the failure goes out with an empty code,
      // and its flag and time keys end in a bare dot.
      sendFailure(Status.Kind.NETWORK_FAILURE, "", REGISTRATION_TASK);
    }
  }

  private class InfoResponse implements Callback<PopnInfo> {
    private String mHardwareSN;
    private String mHardwareSN2;
    private String mOptionCode;

    public InfoResponse(String hardwareSN2, String hardwareSN, String optionCode) {
      this.mHardwareSN = hardwareSN;
      this.mHardwareSN2 = hardwareSN2;
      this.mOptionCode = optionCode;
    }

    @Override
    public void success(PopnInfo popnInfo, Response response) {
      // A popn with no serial is still free and is claimed for this device if its option matches.
      // A bound popn succeeds only when it names one of the two given serials for the same option.
      if (popnInfo.hardwareSN == null || popnInfo.hardwareSN.isEmpty()) {
        // Check option, then register.
        if (popnInfo.optionId.equals(mOptionCode)) {
          // Register this phone against this popn.
          final String sn;
          // serverRegisterOption passes sn as hardwareSN2, so the sn given to registerOption is
          // preferred, and snBis is used only when sn is null or empty.
          if (mHardwareSN2 != null && !mHardwareSN2.isEmpty()) {
            sn = mHardwareSN2;
          } else {
            sn = mHardwareSN;
          }
          mService.registerPopn(popnInfo.popn, new DeviceInfo(sn), new RegistrationResponse());
        } else {
          sendFailure(Status.Kind.INVALID_OPTION, popnInfo.optionId, REGISTRATION_TASK);
        }
      } else {
        if (popnInfo.hardwareSN.equals(mHardwareSN) || popnInfo.hardwareSN.equals(mHardwareSN2)) {
          if (popnInfo.optionId.equals(mOptionCode)) {
            sendSuccess(mOptionCode, REGISTRATION_TASK);
            store(popnInfo);
          } else {
            sendFailure(Status.Kind.INVALID_OPTION, popnInfo.optionId, REGISTRATION_TASK);
          }
        } else {
          sendFailure(Status.Kind.POPN_IN_USE, popnInfo.optionId, REGISTRATION_TASK);
        }
      }
    }

    @Override
    public void failure(RetrofitError error) {
      if ((error.getResponse() != null) && (error.getResponse().getStatus() == HttpURLConnection.HTTP_NOT_FOUND)) {
        // A 404 reports an unknown popn; every other failure, with or without a response, is
        // REGISTRATION_FAILED.
        sendFailure(Status.Kind.UNKNOWN_POPN, mOptionCode, REGISTRATION_TASK);
      } else {
        sendFailure(Status.Kind.REGISTRATION_FAILED, mOptionCode, REGISTRATION_TASK);
      }
    }
  }

  private void serverRegisterOption(OptionCode option, String popn, String sn, String snBis) {
    // Get popn information.
    mService.getInfo(popn, new InfoResponse(sn, snBis, option.mOptionCode));
  }

  private void dummyRegisterOption(OptionCode option, String popn, String sn) {
    // Simulate registration.
    sendSuccess(option.mOptionCode, REGISTRATION_TASK);
    PopnInfo popnInfo = new PopnInfo();
    popnInfo.hardwareSN = sn;
    popnInfo.optionId = option.mOptionCode;
    popnInfo.popn = popn;
    store(popnInfo);
  }

  /**
   * Entry point for registration; the result arrives later as a SUCCESS or FAILURE broadcast with
   * EXTRA_TASK set to REGISTRATION_TASK.
   */
  public void registerOption(OptionCode option,
                             String popn,
                             String sn,
                             String snBis,
                             Context context) {
    mContext = context;

    serverRegisterOption(option, popn, sn, snBis);
  }

}
