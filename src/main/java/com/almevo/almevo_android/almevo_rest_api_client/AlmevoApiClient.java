/*
 * Wraps the Retrofit-generated AlmevoService so callers get RxJava Singles and Completables with
 * typed payloads. The constructor builds one OkHttp client that adds the config's basic token as
 * the Authorization header on every request. It points Retrofit at the config's server URI, with
 * Gson decoding. Most Single-returning calls pass the decoded envelope through
 * getGenericResponseData, which returns its data or fails the stream with AlmevoApiException. Text
 * arguments such as login, password, title and search go through Base64.encode before sending, and
 * several calls fill in a fixed flag value of 1.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

import com.almevo.utils.Base64;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AlmevoApiClient {
    private AlmevoService almevoService;

    public AlmevoApiClient(final RestApiClientConfig restApiClientConfig) {
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // The lambda calls getBasicToken() for each request, so the header carries whatever the
        // config object returns at send time. header() replaces any Authorization header already
        // on the request rather than adding a second one.
        httpClientBuilder.addInterceptor(chain -> chain.proceed(
                chain
                        .request()
                        .newBuilder()
                        .header("Authorization", restApiClientConfig.getBasicToken())
                        .build()));

        final OkHttpClient okHttpClient = httpClientBuilder.build();

        // Relative endpoint paths such as "video/{idVideo}" resolve against this base URL, and
        // Retrofit rejects a base URL whose path does not end in '/'.
        final Retrofit retrofit = new Retrofit
                .Builder()
                .client(okHttpClient)
                .baseUrl(restApiClientConfig.getServerUri().toString())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        almevoService = retrofit.create(AlmevoService.class);
    }

    /**
     * Checks the status code inside the JSON body, not the HTTP status. A value of 200 returns
     * data, which is null if the key was absent. Any other value, e.g. 404 or a missing field read
     * as 0, is thrown as AlmevoApiException carrying that number. Because it runs inside map, the
     * throw reaches the subscriber as the Single's onError.
     */
    private static <T> T getGenericResponseData(final AlmevoService.GenericResponseBody<T> responseBody) throws AlmevoApiException {
        if (responseBody.statusCode != 200) {
            throw new AlmevoApiException(responseBody.statusCode);
        }
        return responseBody.data;
    }

    public Single<AlmevoService.LoginResponseData> login(final String login, final String pwd, final Integer destination) {
        return almevoService.login(Base64.encode(login), Base64.encode(pwd), destination).map(AlmevoApiClient::getGenericResponseData);
    }

    public Completable recoverLogin(final String login, final Integer destination) {
        // The literal 1 fills the recover form field. As a Completable the body is discarded, so
        // only transport or HTTP-level failures reach the caller; the envelope's statusCode is
        // never seen.
        return almevoService.recoverLogin(Base64.encode(login), 1, destination);
    }

    public Completable createLogin(final String login, final Integer destination) {
        return almevoService.createLogin(Base64.encode(login), 1, destination);
    }

    /**
     * All three strings are encoded and sent as GET query parameters through the same endpoint as
     * login. The envelope's statusCode is not examined here.
     */
    public Completable newPassword(final String login, final String pwd, final String newPwd, final Integer destination) {
        return almevoService.newPassword(Base64.encode(login), Base64.encode(pwd), Base64.encode(newPwd), destination);
    }

    public Single<AlmevoService.VersionResponseData> version() {
        return almevoService.version().map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<List<AlmevoService.Team>> team(final int idUser) {
        return almevoService.team(idUser).map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<AlmevoService.StartLiveResponseData> startLive(final int idVideo, final String title, final String teamToken) {
        // title and teamToken are encoded, and the trailing 1 is sent as the start field. The
        // returned delay comes from the envelope's data after the 200 check.
        return almevoService.startLive(idVideo, Base64.encode(title), Base64.encode(teamToken), 1).map(AlmevoApiClient::getGenericResponseData);
    }

    public Completable sendNotif(final int idVideo, final int idTeam, final List<Integer> notificationPayload) {
        // The list is sent as its toString() text, e.g. ids 3 and 7 become "[3, 7]". idTeam is
        // sent under the idUser form field.
        return almevoService.sendNotif(idVideo, 1, idTeam, notificationPayload.toString());
    }

    public Single<AlmevoService.VideoResponseData> video(final int idVideo, final int idTeam, final List<Integer> notificationPayload, final int idVideoToDelete) {
        // Same list formatting as sendNotif. idVideoToDelete goes out as the diff field.
        return almevoService.video(idVideo, idTeam, notificationPayload.toString(), idVideoToDelete).map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<AlmevoService.VideoResponseData> createVideo(final int idUser) {
        return almevoService.createVideo(idUser).map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<AlmevoService.QteMaxVideosResponseData> qteMaxVideosWithSearch(final int idUser, final String search, final int filter) {
        // The trailing 0 fills qteMax. search is encoded, while filter is sent as the live
        // parameter.
        return almevoService.qteMaxVideosWithSearch(idUser, Base64.encode(search), filter, 0).map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<AlmevoService.QteMaxVideosResponseData> qteMaxVideos(final int idUser, final int filter) {
        return almevoService.qteMaxVideos(idUser, filter, 0).map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<AlmevoService.VideosResponseData> videos(final int idUser, final int begin, final int length, final int filter, final int order) {
        // begin and length are sent as begin and qte. VideoAdapter calls this with begin set to a
        // row position and length 1, fetching one entry per row.
        return almevoService.videos(idUser, begin, length, filter, order).map(AlmevoApiClient::getGenericResponseData);
    }

    public Single<AlmevoService.VideosResponseData> videosSearch(final int idUser, final String search, final int begin, final int length, final int filter, final int order) {
        return almevoService.videosSearch(idUser, Base64.encode(search), begin, length, filter, order).map(AlmevoApiClient::getGenericResponseData);
    }

    /**
     * Unlike the other Single calls, this returns the raw envelope with no status check, so
     * callers must read statusCode themselves. The 1 fills the view parameter.
     */
    public Single<AlmevoService.GenericResponseBody> videoView(final int idVideo, final int destination) {
        return almevoService.videoView(idVideo, 1, destination);
    }

    public Single<AlmevoService.VideoInfoResponseData> videoInfo(final int idVideo) {
        return almevoService.videoInfo(idVideo).map(AlmevoApiClient::getGenericResponseData);
    }

    public Completable heartbeat(final int idVideo) {
        // Sends 1 as the heartbeat field. Only HTTP-level failures are reported.
        return almevoService.heartbeat(idVideo, 1);
    }

    public Completable stopLive(final int idVideo) {
        return almevoService.stopLive(idVideo, 1);
    }

    /**
     * A fixed value held by the client; no request is made.
     */
    public int versionMajor() {
        return 1;
    }
}
