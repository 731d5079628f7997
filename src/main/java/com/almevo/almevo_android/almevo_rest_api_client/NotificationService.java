/*
 * Retrofit endpoints of the notification API: registering a device token, fetching all
 * notifications and marking one as read, each requesting JSON. Unlike the main API,
 * notification/all returns its status and list at the top level, which NotificationsResponseData
 * models directly.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Collections;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NotificationService {
    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("token/register")
    Completable tokenRegister(@Field("iduser") int idUser, @Field("token") String deviceToken, @Field("iddevice") int idDevice, @Field("lang") String lang);

    @Headers("Accept: application/json")
    @GET("notification/all")
    Single<NotificationService.NotificationsResponseData> notificationGetAll(@Query("iduser") int idUser, @Query("lang") String lang);

    @Headers("Accept: application/json")
    @POST("notification/read")
    @FormUrlEncoded
    Completable notificationRead(@Field("iduser") int idUser, @Field("idnotif") int idNotification);

    class GenericResponseBody<T> {
        public T data;
        public int statusCode;
    }

    class NotificationResponseNotificationDescriptor {
        public Integer id;
        public String token;
        public Integer type;
        public Integer idUser;
        public String title;
        public String body;
        public Integer badge;
        public String sound;
        public String color;
        public Integer constType;
        public Integer target;
        public Integer date;
    }

    class NotificationsResponseData {
        public String status;
        public int statusCode;
        /**
         * The empty default remains when the key is absent, so callers can iterate without a null
         * check unless the server sends an explicit null.
         */
        public List<NotificationResponseNotificationDescriptor> notifications = Collections.emptyList();
    }
}
