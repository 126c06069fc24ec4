/*
 * Constructing a ServiceFactory starts an asynchronous WMS GetCapabilities request to the given
 * endpoint with Retrofit. A custom converter parses the response body into a WMS object, which is
 * delivered to the caller's callback. Creating the object is the whole operation; callers keep no
 * reference to it.
 */
package com.renveren.mobilemapperfield.webmap;

import android.util.Log;

import com.renveren.mobilemapperfield.Tiles.WMS;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.xml.sax.SAXException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.GET;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class ServiceFactory {

    private static final String TAG = ".webmap.ServiceFactory";

    private interface WMSApi {
        /**
         * The fixed service and request parameters are appended to whatever endpoint the caller
         * supplies.
         */
        @GET("/?Service=WMS&Request=GetCapabilities")
        void getCapabilities(Callback<WMS> wms);
    }

    private RestAdapter mAdapter;
    private WMSApi mService;
    private Converter mConverter = new retrofit.converter.Converter() {
        @Override
        public Object fromBody(final TypedInput body, Type type) throws ConversionException {
            try(InputStream in = body.in()) {
                WMS instance = new WMS(in);
                return instance;
            } catch (IOException | SAXException ex) {
                Log.d(TAG, ex.toString());
            }
            return null;
        }

        @Override
        public TypedOutput toBody(Object object) {
            // The GET request carries no body, so nothing is ever serialised.
            return null;
        }
    };

    public ServiceFactory(final String endPoint, final Callback<WMS> callback) {
        mAdapter = new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(mConverter)
                .build();
        mService = mAdapter.create(WMSApi.class);
        // Returns at once; the result arrives later through the callback.
        mService.getCapabilities(callback);
    }
}
