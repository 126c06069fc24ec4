/*
 * Keeps the layers screen's server title, URL, last fetched document, last network error and an
 * in-flight flag, so these survive activity recreation. requestData starts a capabilities fetch
 * through ServiceFactory. The callback stores the result both in mDocument, which the activity
 * checks to decide whether to fetch again, and in the LiveData that updates the UI.
 */
package com.renveren.mobilemapperfield.webmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renveren.mobilemapperfield.Tiles.WMS;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LayersViewModel extends ViewModel {

    private MutableLiveData<WMS> mLiveDocument;
    private WMS mDocument;
    private RetrofitError mNetworkError;
    private String mServerTitle;
    private String mUrl;
    private boolean mHasActiveRequest = false;

    public void setUrl(final String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setTitle(final String title) {
        mServerTitle = title;
    }

    public String getTitle() {
        return mServerTitle;
    }

    public LiveData<WMS> getLiveDocument() {
        if (mLiveDocument == null) {
            mLiveDocument = new MutableLiveData<WMS>();
        }
        return mLiveDocument;
    }

    public WMS getDocument() {
        return mDocument;
    }

    public boolean hasActiveRequest() {
        return mHasActiveRequest;
    }

    /**
     * At most one fetch is started while the flag is set. The flag is set again even when a
     * request was already running, and the URL is used directly as the endpoint.
     */
    public void requestData() {
        if(!mHasActiveRequest) {
            new ServiceFactory(mUrl, mCallback);
        }
        mHasActiveRequest = true;
    }

    public String getNetworkError() {
        return mNetworkError != null ? mNetworkError.getLocalizedMessage() : "";
    }

    @Override
    public void onCleared() {
        // Drops the cached document when the view model is discarded.
        mDocument = null;
    }

    private Callback<WMS> mCallback = new Callback<WMS>() {
        @Override
        public void success(WMS document, Response response) {
            mDocument = document;
            mNetworkError = null;
            mHasActiveRequest = false;
            if(mLiveDocument != null)
                mLiveDocument.setValue(document);
        }

        @Override
        public void failure(RetrofitError error) {
            mNetworkError = error;
            mHasActiveRequest = false;
            mDocument = null;
            // Relies on getLiveDocument having been called before the request, which
            // LayersActivity does in onCreate before calling requestData.
            mLiveDocument.setValue(null);
        }
    };
}
