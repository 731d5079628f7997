/*
 * Declares the Retrofit endpoints and Gson payload classes of the main REST API. Every endpoint
 * asks for JSON. FormUrlEncoded POSTs send their @Field values as a form body, while GETs put
 * parameters in the query string. Distinct operations often share one verb and path, such as POST
 * user or POST video/{idVideo}, and differ only in their form fields. Responses with payloads are
 * wrapped in GenericResponseBody, whose statusCode AlmevoApiClient checks separately from the HTTP
 * status.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AlmevoService {
    /**
     * Query names are sent exactly as written: this endpoint uses lowercase iduser, while the
     * video endpoints use idUser.
     */
    @Headers("Accept: application/json")
    @GET("team")
    Single<GenericResponseBody<List<AlmevoService.Team>>> team(@Query("iduser") int idUser);

    /**
     * Credentials travel as query parameters, and type carries the caller's destination value.
     */
    @Headers("Accept: application/json")
    @GET("user")
    Single<GenericResponseBody<AlmevoService.LoginResponseData>> login(@Query("mail") String login, @Query("password") String pwd, @Query("type") int destination);

    /**
     * recoverLogin and createLogin both POST to user and differ only in carrying a recover or a
     * create field.
     */
    @Headers("Accept: application/json")
    @POST("user")
    @FormUrlEncoded
    Completable recoverLogin(@Field("mail") String login, @Field("recover") int op, @Field("type") int destination);

    @Headers("Accept: application/json")
    @POST("user")
    @FormUrlEncoded
    Completable createLogin(@Field("mail") String login, @Field("create") int op, @Field("type") int destination);

    /**
     * Shares GET user with login; the extra newPassword parameter is the only difference.
     */
    @Headers("Accept: application/json")
    @GET("user")
    Completable newPassword(@Query("mail") String login, @Query("password") String pwd, @Query("newPassword") String newPwd, @Query("type") int destination);

    @Headers("Accept: application/json")
    @POST("video")
    @FormUrlEncoded
    Single<GenericResponseBody<AlmevoService.VideoResponseData>> createVideo(@Field("idUser") int idUser);

    /**
     * {idVideo} in the path is filled from the int argument. label and path carry the encoded
     * title and team token.
     */
    @Headers("Accept: application/json")
    @POST("video/{idVideo}")
    @FormUrlEncoded
    Single<GenericResponseBody<AlmevoService.StartLiveResponseData>> startLive(@Path("idVideo") int idVideo, @Field("label") String title, @Field("path") String teamToken, @Field("start") int start);

    @Headers("Accept: application/json")
    @POST("video/{idVideo}")
    @FormUrlEncoded
    Completable sendNotif(@Path("idVideo") int idVideo, @Field("sendnotif") int op, @Field("idUser") int idTeam, @Field("teams") String notificationPayload);

    /**
     * The client passes its idVideoToDelete argument as diff and its team id as idUser.
     */
    @Headers("Accept: application/json")
    @POST("video/{idVideo}")
    @FormUrlEncoded
    Single<GenericResponseBody<AlmevoService.VideoResponseData>> video(@Path("idVideo") int idVideo, @Field("idUser") int idTeam, @Field("teams") String notificationPayload, @Field("diff") int idVideoToDelete);

    /**
     * Uses the same GET video as videos and videosSearch. It sends qteMax instead of begin and
     * qte, and decodes into QteMaxVideosResponseData.
     */
    @Headers("Accept: application/json")
    @GET("video")
    Single<GenericResponseBody<AlmevoService.QteMaxVideosResponseData>> qteMaxVideosWithSearch(@Query("idUser") int idUser, @Query("keyword") String search, @Query("live") int filter, @Query("qteMax") int qteMax);

    @Headers("Accept: application/json")
    @GET("video")
    Single<GenericResponseBody<AlmevoService.QteMaxVideosResponseData>> qteMaxVideos(@Query("idUser") int idUser, @Query("live") int filter, @Query("qteMax") int qteMax);

    @Headers("Accept: application/json")
    @GET("video")
    Single<GenericResponseBody<AlmevoService.VideosResponseData>> videos(@Query("idUser") int idUser, @Query("begin") int begin, @Query("qte") int length, @Query("live") int filter, @Query("order") int order);

    @Headers("Accept: application/json")
    @GET("video")
    Single<GenericResponseBody<AlmevoService.VideosResponseData>> videosSearch(@Query("idUser") int idUser, @Query("keyword") String search, @Query("begin") int begin, @Query("qte") int length, @Query("live") int filter, @Query("order") int order);

    /**
     * Returns the raw GenericResponseBody type, so data has no declared payload class.
     */
    @Headers("Accept: application/json")
    @GET("video/{idVideo}")
    Single<GenericResponseBody> videoView(@Path("idVideo") int idVideo, @Query("view") int op, @Query("type") int destination);

    @Headers("Accept: application/json")
    @GET("video/{idVideo}")
    Single<GenericResponseBody<AlmevoService.VideoInfoResponseData>> videoInfo(@Path("idVideo") int idVideo);

    /**
     * heartbeat and stopLive POST to the same path and differ only in sending a heartbeat or an
     * end field.
     */
    @Headers("Accept: application/json")
    @POST("video/{idVideo}")
    @FormUrlEncoded
    Completable heartbeat(@Path("idVideo") int idVideo, @Field("heartbeat") int heartbeat);

    @Headers("Accept: application/json")
    @POST("video/{idVideo}")
    @FormUrlEncoded
    Completable stopLive(@Path("idVideo") int idVideo, @Field("end") int end);

    @Headers("Accept: application/json")
    @GET("version")
    Single<GenericResponseBody<AlmevoService.VersionResponseData>> version();

    /**
     * Boxed Integer fields stay null when the JSON omits them, unlike primitive int fields, which
     * stay 0.
     */
    class Team {
        public String name;
        @SerializedName("creation_date")
        public Integer creationDate;
        public Integer banned;
        public String directory;
        public Integer id;
    }

    class LoginResponseData {
        @SerializedName("notifs_url")
        public String notifUrl;
        /**
         * A primitive int, so a missing key decodes to 0 rather than null.
         */
        public int idUser;
    }

    class StartLiveResponseData {
        public Integer delay;
    }

    class VideoResponseData {
        @SerializedName("url_share")
        public String urlShare;
        public Integer id;
        public String token;
        @SerializedName("stream_server")
        public String streamServer;
    }

    class QteMaxVideosResponseData {
        public int qteMax;
    }

    class VideosResponseVideoDescriptor {
        public String label;
        public Integer id;
        public Integer live;
        public Long date_start;
        public String creator;
        public String token;
        public String url;
        @SerializedName("application")
        public Integer broadcastChannelApplication;
        public Integer views;
        @SerializedName("private")
        public Integer broadcastChannelPrivate;
        /**
         * These empty defaults survive when a key is absent, because Gson runs field initializers
         * through the implicit no-arg constructor. An explicit JSON null still overwrites them
         * with null.
         */
        public Map<String, String> thumbnails = Collections.emptyMap();
        public List<VideosResponseTeamDescriptor> teams = Collections.emptyList();
    }

    class VideosResponseTeamDescriptor {
        public String name;
    }

    class VideosResponseData {
        public List<VideosResponseVideoDescriptor> videos = Collections.emptyList();
        public Integer qte;
        public Integer qteMax;
        public Integer begin;
        public String token;
    }

    class VideoInfoResponseData {
        public Integer id;
        public String url;
        public Integer live;
    }

    class VersionResponseData {
        public Integer major;
        public String minor;
    }

    /**
     * Nested classes in an interface are implicitly public static, so Gson can create them without
     * an enclosing instance. A missing statusCode reads as 0, which the client treats as failure
     * like any other non-200 value.
     */
    class GenericResponseBody<T> {
        public T data;
        public int statusCode;
    }
}
