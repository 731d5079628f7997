/*
 * Client for a separate notification API. It builds a Retrofit NotificationService over an OkHttp
 * client that adds the config's basic token as the Authorization header, and exposes the three
 * service calls as RxJava types. The service is built either in the configuring constructor or
 * later by updateConfiguration, which replaces it with one bound to the new server and token. Of
 * the three calls, only notificationGetAll inspects the decoded statusCode.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

import io.reactivex.Completable;
import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NotificationApiClient {
    private NotificationService notificationService;

    public NotificationApiClient(final RestApiClientConfig restApiClientConfig) {
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        httpClientBuilder.addInterceptor(chain -> chain.proceed(
                chain
                        .request()
                        .newBuilder()
                        .header("Authorization", restApiClientConfig.getBasicToken())
                        .build()));

        final OkHttpClient okHttpClient = httpClientBuilder.build();

        final Retrofit retrofit = new Retrofit
                .Builder()
                .client(okHttpClient)
                .baseUrl(restApiClientConfig.getServerUri().toString())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        notificationService = retrofit.create(NotificationService.class);
    }

    /**
     * Leaves notificationService null, so updateConfiguration must run before any request method;
     * otherwise those methods throw NullPointerException.
     */
    public NotificationApiClient() {}

    /**
     * Applies the same 200 check as the main client, for endpoints wrapped in GenericResponseBody.
     */
    private static <T> T getGenericResponseData(final NotificationService.GenericResponseBody<T> responseBody) throws NotificationApiException {
        if (responseBody.statusCode != 200) {
            throw new NotificationApiException(responseBody.statusCode);
        }
        return responseBody.data;
    }

    /**
     * Configuration can be changed at runtime so you may use these methods as a setter.
     * @param config new configuration to use
     */
    public void updateConfiguration(final RestApiClientConfig config) {
        // A new OkHttp client and Retrofit instance are built on each call. Singles and
        // Completables obtained earlier keep the previous service; only later calls use this one.
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(chain -> chain.proceed(
                chain
                        .request()
                        .newBuilder()
                        .header("Authorization", config.getBasicToken())
                        .build()));

        final OkHttpClient okHttpClient = httpClientBuilder.build();

        final Retrofit retrofit = new Retrofit
                .Builder()
                .client(okHttpClient)
                .baseUrl(config.getServerUri().toString())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        notificationService = retrofit.create(NotificationService.class);
    }

    /**
     * This response has statusCode at the top level rather than in a data envelope, so the whole
     * object is checked and returned as is. A missing statusCode reads as 0 and fails.
     */
    private static NotificationService.NotificationsResponseData handleNotificationsResponseData(final NotificationService.NotificationsResponseData responseData) throws
            NotificationApiException {
        if (responseData.statusCode != 200) {
            throw new NotificationApiException(responseData.statusCode);
        }
        return responseData;
    }

    /**
     * Boxed arguments are unboxed for the int service parameters, so a null idUser or idDevice
     * throws NullPointerException at call time.
     */
    public Completable tokenRegister(final Integer idUser, final String deviceToken, final Integer idDevice, final String appLanguage) {
        return notificationService.tokenRegister(idUser, deviceToken, idDevice, appLanguage);
    }

    public Single<NotificationService.NotificationsResponseData> notificationGetAll(final Integer idUser, final String appLanguage) {
        return notificationService.notificationGetAll(idUser, appLanguage).map(NotificationApiClient::handleNotificationsResponseData);
    }

    public Completable notificationRead(final Integer idUser, final Integer idNotification) {
        return notificationService.notificationRead(idUser, idNotification);
    }
}
