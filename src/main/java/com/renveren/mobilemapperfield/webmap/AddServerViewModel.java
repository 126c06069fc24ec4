/*
 * Holds the add-server screen's state across activity recreation: the URL, an in-flight flag, the
 * last network error and a LiveData of the fetched WMS document. request() starts one capabilities
 * fetch through ServiceFactory. The callback clears the flag and publishes either the parsed
 * document or null on failure.
 */
package com.renveren.mobilemapperfield.webmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renveren.mobilemapperfield.Tiles.WMS;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddServerViewModel extends ViewModel {

    private MutableLiveData<WMS> mLiveDocument;
    private String mUrl;
    private boolean mHasActiveRequest = false;
    private RetrofitError mNetworkError;

    public void setUrl(final String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns an empty string when no failure has been recorded, which the activity uses to tell a
     * network failure from an unparseable reply.
     */
    public String getNetworkError() {
        return mNetworkError != null ? mNetworkError.getLocalizedMessage() : "";
    }

    public LiveData<WMS> getDocument() {
        if (mLiveDocument == null) {
            mLiveDocument = new MutableLiveData<WMS>();
        }
        return mLiveDocument;
    }

    public boolean isRequestActive() {
        return mHasActiveRequest;
    }

    /**
     * Both branches clear the in-flight flag before publishing, so observers that re-prepare the
     * menu already see the request as finished.
     */
    private Callback<WMS> mCallback = new Callback<WMS>() {
        @Override
        public void success(WMS document, Response response) {
            mHasActiveRequest = false;
            mLiveDocument.setValue(document);
        }

        @Override
        public void failure(RetrofitError error) {
            mNetworkError = error;
            mHasActiveRequest = false;
            mLiveDocument.setValue(null);
        }
    };

    /**
     * Skips the call if one is already running or the URL is empty. setUrl must have been called
     * first, because a null URL would fail at isEmpty.
     */
    public void request() {
        if(!mHasActiveRequest && !mUrl.isEmpty()) {
            new ServiceFactory(mUrl, mCallback);
            mHasActiveRequest = true;
        }
    }
}
