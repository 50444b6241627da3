/*
 * Routes every call of the MyService Retrofit interface through one RxJava pipeline, so each
 * caller gets an Observable that runs off its own thread and reports every failure in one form.
 * getInstance(type) always returns the same shared object, but on each call it rebuilds the static
 * myService from the RetrofitManager client that the type selects, so every wrapper method uses
 * whichever client the latest getInstance call chose. For most endpoints the parsed response first
 * passes through ServerResultFunc, which turns a nonzero code into a ServerException, and then
 * through HttpResultFunc, which hands any error to ExceptionEngine.handleException. The WeChat and
 * Sina token calls use their own services, created once, and skip the code check.
 */
package com.elmeto.ipdvhero.retrofit.core;

import android.util.Log;

import com.elmeto.ipdvhero.retrofit.bean.AddContactsResBean;
import com.elmeto.ipdvhero.retrofit.bean.AppVersionResBean;
import com.elmeto.ipdvhero.retrofit.bean.AuthDataResBean;
import com.elmeto.ipdvhero.retrofit.bean.BlocklstResBean;
import com.elmeto.ipdvhero.retrofit.bean.CloudStateResBean;
import com.elmeto.ipdvhero.retrofit.bean.CommentListResBean;
import com.elmeto.ipdvhero.retrofit.bean.CommentResBean;
import com.elmeto.ipdvhero.retrofit.bean.FamilyListResBean;
import com.elmeto.ipdvhero.retrofit.bean.FirmWareVersionResBean;
import com.elmeto.ipdvhero.retrofit.bean.FrdlstResBean;
import com.elmeto.ipdvhero.retrofit.bean.FriendVidsResBean;
import com.elmeto.ipdvhero.retrofit.bean.GetVidsResBean;
import com.elmeto.ipdvhero.retrofit.bean.GoodsListResBean;
import com.elmeto.ipdvhero.retrofit.bean.InfoResBean;
import com.elmeto.ipdvhero.retrofit.bean.LetterResBean;
import com.elmeto.ipdvhero.retrofit.bean.LicenseInfoResBean;
import com.elmeto.ipdvhero.retrofit.bean.LikeResBean;
import com.elmeto.ipdvhero.retrofit.bean.LoginResBean;
import com.elmeto.ipdvhero.retrofit.bean.MessageResBean;
import com.elmeto.ipdvhero.retrofit.bean.PlayerVidsResBean;
import com.elmeto.ipdvhero.retrofit.bean.ResBean;
import com.elmeto.ipdvhero.retrofit.bean.STSResBean;
import com.elmeto.ipdvhero.retrofit.bean.SinaRefreshTokenBean;
import com.elmeto.ipdvhero.retrofit.bean.StringDataResBean;
import com.elmeto.ipdvhero.retrofit.bean.TrackPicsResBean;
import com.elmeto.ipdvhero.retrofit.bean.UserListResBean;
import com.elmeto.ipdvhero.retrofit.bean.VidCommsResBean;
import com.elmeto.ipdvhero.retrofit.bean.VidInfoResBean;
import com.elmeto.ipdvhero.retrofit.bean.VideoListResBean;
import com.elmeto.ipdvhero.retrofit.bean.WeChatRefreshTokenBean;
import com.elmeto.ipdvhero.retrofit.bean.WeChatUnionIDBean;
import com.elmeto.ipdvhero.service.DeviceService;
import com.elmeto.ipdvhero.utils.LogUtils;

import java.util.HashMap;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 网络请求总类，所有的网络请求都需要通过该类转发到API
 * 这里是线程切换和结果预处理的统一地方
 */
public class HttpPackaging {

    /**
     * Selector values for getInstance: 0 and 1 pick the main clients with and without a token
     * header.
     */
    public static final int TYPE_TOKEN = 0  ;
    public static final int TYPE_NO_TOKEN = 1  ;
    /**
     * 2 and 3 pick the test clients, 2 without a token header and 3 with one.
     */
    public static final int TYPE_TEST_NO_TOKEN = 2  ;
    public static final int TYPE_TEST_TOKEN = 3  ;

    /**
     * Only used by the debug log in ServerResultFunc.
     */
    private static final String TAG = "HttpPackaging";
    /**
     * Static and shared by every caller. Each getInstance call overwrites it, so a request built
     * after another thread asked for a different type goes through that other client.
     */
    private static        MyService myService;
    /**
     * Built on the first getInstance call and never replaced afterwards, whatever type is passed;
     * mySinaParamsService below follows the same rule.
     */
    private static        MyService myWxParamsService;
    private static        MyService mySinaParamsService;
    /**
     * volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed object, which double-checked locking depends on.
     */
    private static volatile HttpPackaging INSTANCE = null;


    //多线程单例模式DCL
    public static HttpPackaging getInstance(int type) {
        // The outer check skips the lock once the object exists. The inner check, under the lock,
        // stops two threads that both saw null from creating two objects.
        if (INSTANCE == null) {
            synchronized (HttpPackaging.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HttpPackaging();
                }
            }
        }
        // The switch runs on every call, not only the first, so getInstance is also the way to
        // pick or refresh the client. A type outside 0 to 3 matches no case and leaves myService
        // as it was. That is null if no earlier call set it, and the wrapper methods would then
        // throw NullPointerException as soon as they are called, before any Observable exists.
        switch (type){
            case TYPE_TOKEN:
                // The token is read now and baked into the header Retrofit. After the token
                // changes, getInstance(TYPE_TOKEN) has to be called again or requests keep sending
                // the old one.
                myService = RetrofitManager.getTokenHeaderRetrofit(DeviceService.getToken()).create(MyService.class);
                break;
            // Same MyService interface as TYPE_TOKEN, built from a client without the token
            // header.
            case TYPE_NO_TOKEN:
                myService = RetrofitManager.getRetrofit().create(MyService.class);
                break;
            case TYPE_TEST_NO_TOKEN:
                myService = RetrofitManager.getTestRetrofit().create(MyService.class);
                break;
            // Reads the token at this moment, just as TYPE_TOKEN does, so a token change is only
            // picked up by a later getInstance(TYPE_TEST_TOKEN) call.
            case TYPE_TEST_TOKEN:
                myService = RetrofitManager.getTestTokenHeaderRetrofit(DeviceService.getToken()).create(MyService.class);
                break;
        }
        //WeChat RxJava
        if (myWxParamsService==null){
            // Because of the null checks, these two services come from RetrofitManager once per
            // process. The type argument has no effect on them.
            myWxParamsService =RetrofitManager.getWeChatRetrofit().create(MyService.class);
        }
        //Sina RxJava
        if (mySinaParamsService==null){
            mySinaParamsService=RetrofitManager.getSinaRetrofit().create(MyService.class);
        }
        // The same object is returned for every type; only the static services behind it change.
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain the object, and the service setup in it
     * always runs before a wrapper can be used.
     */
    private HttpPackaging() {

    }

    /*-------------------------------------------RxJava--------------------------------------------*/
    //login
    public Observable<LoginResBean> login(HashMap<String, Object> obj) {
        // Every ResBean wrapper keeps this order. The myService call runs when the wrapper is
        // called, so the client is the one current at that moment, not at subscription. map sits
        // before onErrorResumeNext so that a ServerException also reaches ExceptionEngine.
        // subscribeOn(Schedulers.newThread()) gives each subscription a fresh thread, and no
        // observeOn is set, so callers pick the delivery thread themselves.
        return myService.login(obj)
                .map(new ServerResultFunc<LoginResBean>())
                .onErrorResumeNext(new HttpResultFunc<LoginResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //微信登录刷新 acess_token
    public Observable<WeChatRefreshTokenBean> refreshAccessToken(HashMap<String, String> map){
        // No ServerResultFunc here: the WeChat body is passed on as parsed, so only transport or
        // parse errors reach HttpResultFunc, and any error content inside the body arrives through
        // onNext.
        return myWxParamsService.refreshAccessToken(map)
                .onErrorResumeNext(new HttpResultFunc())
                .subscribeOn(Schedulers.newThread());
    }
    //微信登录,根据 access_token 获取 unionID
    public Observable<WeChatUnionIDBean> getUnionID(HashMap<String, String> map) {
        // Uses the same WeChat service as refreshAccessToken. Its map holds only String values,
        // unlike most wrappers here, which take Object values.
        return myWxParamsService.getUnionID(map)
                .onErrorResumeNext(new HttpResultFunc())
                .subscribeOn(Schedulers.newThread());
    }

    //微博登录刷新 access_token
    public Observable<SinaRefreshTokenBean> refreshAccessTokenSina(HashMap<String, String> map){
        // Goes to the separate Sina service and, like the two WeChat calls, skips the code check.
        return mySinaParamsService.refreshAccessTokenSina(map)
                .onErrorResumeNext(new HttpResultFunc())
                .subscribeOn(Schedulers.newThread());
    }
    //getSTSToken
    public Observable<STSResBean> getSTS() {
        // Takes no arguments. The request carries only what myService and the chosen client add,
        // such as the token header under TYPE_TOKEN or TYPE_TEST_TOKEN.
        return myService.getSTS()
                .map(new ServerResultFunc<STSResBean>())
                .onErrorResumeNext(new HttpResultFunc<STSResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getPlayerVideoList
    public Observable<PlayerVidsResBean> getPlayerVideoes(HashMap<String, Object> obj) {
        // The map is handed to myService unchanged. An empty map is passed through as it is, and
        // its keys are not checked here.
        return myService.getPlayerVideoes(obj)
                .map(new ServerResultFunc<PlayerVidsResBean>())
                .onErrorResumeNext(new HttpResultFunc<PlayerVidsResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getFriendVideoList
    public Observable<FriendVidsResBean> getFriendVideoes(HashMap<String, Object> obj) {
        return myService.getFriendVideoes(obj)
                .map(new ServerResultFunc<FriendVidsResBean>())
                .onErrorResumeNext(new HttpResultFunc<FriendVidsResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //commentVideo
    public Observable<CommentResBean> commentVideo(HashMap<String, String> map) {
        // Video and picture comments both return CommentResBean, so a caller can treat the two
        // results the same way.
        return myService.commentVideo(map)
                .map(new ServerResultFunc<CommentResBean>())
                .onErrorResumeNext(new HttpResultFunc<CommentResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //commentPicture
    public Observable<CommentResBean> commentPicture(HashMap<String, String> map) {
        return myService.commentPicture(map)
                .map(new ServerResultFunc<CommentResBean>())
                .onErrorResumeNext(new HttpResultFunc<CommentResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //likeVideo
    public Observable<LikeResBean> likeVideo(HashMap<String, String> map) {
        // On code 0 the LikeResBean reaches onNext exactly as parsed; any other code ends the
        // stream with onError instead.
        return myService.likeVideo(map)
                .map(new ServerResultFunc<LikeResBean>())
                .onErrorResumeNext(new HttpResultFunc<LikeResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //shieldVideo
    public Observable<ResBean> shieldVideo(HashMap<String, String> map) {
        // Takes a String-valued map, while reportVideo below takes Object values.
        return myService.shieldVideo(map)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //shieldPhoto
    public Observable<ResBean> shieldPhoto(HashMap<String, String> map) {
        // For plain ResBean results, success means only that the code was 0; there is no further
        // payload to read.
        return myService.shieldPhoto(map)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //reportVideo
    public Observable<ResBean> reportVideo(HashMap<String, Object> obj) {
        // Object-valued map, so numbers and strings can be mixed in the same request parameters.
        return myService.reportVideo(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //reportPhoto
    public Observable<ResBean> reportPhoto(HashMap<String, Object> obj) {
        return myService.reportPhoto(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }




    //likePicture
    public Observable<LikeResBean> likePicture(HashMap<String, Object> obj) {
        // Unlike likeVideo, which takes a String-valued map, this takes Object values; both return
        // LikeResBean.
        return myService.likePicture(obj)
                .map(new ServerResultFunc<LikeResBean>())
                .onErrorResumeNext(new HttpResultFunc<LikeResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getVideoes
    public Observable<GetVidsResBean> getVideoes(HashMap<String, Object> obj) {
        return myService.getVideoes(obj)
                .map(new ServerResultFunc<GetVidsResBean>())
                .onErrorResumeNext(new HttpResultFunc<GetVidsResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getPhotos
    public Observable<VideoListResBean> getPhotos(HashMap<String, Object> obj) {
        // The photo list is parsed into VideoListResBean, not into a separate photo type.
        return myService.getPhotos(obj)
                .map(new ServerResultFunc<VideoListResBean>())
                .onErrorResumeNext(new HttpResultFunc<VideoListResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //deleteVides
    public Observable<ResBean> deleteVideos(HashMap<String, Object> obj) {
        // Deletion success is known only through code 0. A nonzero code surfaces as an error built
        // by ExceptionEngine, not as a bean.
        return myService.deleteVideos(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //deletePhotos
    public Observable<ResBean> deletePhotos(HashMap<String, Object> obj) {
        return myService.deletePhotos(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getVideoInfo
    public Observable<VidInfoResBean> getVideoInfo(HashMap<String, Object> obj) {
        // Video details come back as VidInfoResBean, while getPicInfo below returns InfoResBean.
        return myService.getVideoInfo(obj)
                .map(new ServerResultFunc<VidInfoResBean>())
                .onErrorResumeNext(new HttpResultFunc<VidInfoResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getPicInfo
    public Observable<InfoResBean> getPicInfo(HashMap<String, Object> obj) {
        return myService.getPicInfo(obj)
                .map(new ServerResultFunc<InfoResBean>())
                .onErrorResumeNext(new HttpResultFunc<InfoResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getVideoCommentList
    public Observable<VidCommsResBean> getVideoCommentList(HashMap<String, Object> obj) {
        // Video comments come as VidCommsResBean and picture comments as CommentListResBean, so
        // the two lists need separate handling.
        return myService.getVideoCommentList(obj)
                .map(new ServerResultFunc<VidCommsResBean>())
                .onErrorResumeNext(new HttpResultFunc<VidCommsResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getPictureCommentList
    public Observable<CommentListResBean> getPictureCommentList(HashMap<String, Object> obj) {
        return myService.getPictureCommentList(obj)
                .map(new ServerResultFunc<CommentListResBean>())
                .onErrorResumeNext(new HttpResultFunc<CommentListResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //updateVideoInfo
    public Observable<ResBean> updateVideoInfo(HashMap<String, Object> obj) {
        return myService.updateVideoInfo(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //updatePicInfo
    public Observable<ResBean> updatePicInfo(HashMap<String, Object> obj) {
        return myService.updatePicInfo(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //deleteVideoComment
    public Observable<ResBean> deleteVideoComment(HashMap<String, Object> obj) {
        // Like the other delete calls, this returns plain ResBean and relies on the code check
        // alone.
        return myService.deleteVideoComment(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //deletePictureComment
    public Observable<ResBean> deletePictureComment(HashMap<String, Object> obj) {
        return myService.deletePictureComment(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //addFriend
    public Observable<ResBean> addFriend(HashMap<String, Object> obj) {
        return myService.addFriend(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //removeFriend
    public Observable<ResBean> removeFriend(HashMap<String, Object> obj) {
        return myService.removeFriend(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getFriendList
    public Observable<FrdlstResBean> getFriendList(HashMap<String, Object> obj) {
        // The friend list is parsed into FrdlstResBean and follows the same code check as every
        // other myService call.
        return myService.getFriendList(obj)
                .map(new ServerResultFunc<FrdlstResBean>())
                .onErrorResumeNext(new HttpResultFunc<FrdlstResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //remarkFriend
    public Observable<ResBean> remarkFriend(HashMap<String, Object> obj) {
        return myService.remarkFriend(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getUserInfo
    public Observable<LoginResBean> getUserInfo(HashMap<String, Object> obj) {
        // Returns LoginResBean, the same type as login, register and updateUserInfo, so user data
        // from all four can go through one code path.
        return myService.getUserInfo(obj)
                .map(new ServerResultFunc<LoginResBean>())
                .onErrorResumeNext(new HttpResultFunc<LoginResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //shieldUser
    public Observable<ResBean> shieldUser(HashMap<String, Object> obj) {
        return myService.shieldUser(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //cancelShield
    public Observable<ResBean> cancelShield(HashMap<String, Object> obj) {
        // Paired with shieldUser; both return plain ResBean.
        return myService.cancelShield(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }


    //getCloudState
    public Observable<CloudStateResBean> getCloudState() {
        // Like getSTS, this takes no arguments.
        return myService.getCloudState()
                .map(new ServerResultFunc<CloudStateResBean>())
                .onErrorResumeNext(new HttpResultFunc<CloudStateResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getFirmWareVersion
    public Observable<FirmWareVersionResBean> getFirmWareVersion(HashMap<String, Object> obj) {
        return myService.getFirmWareVersion(obj)
                .map(new ServerResultFunc<FirmWareVersionResBean>())
                .onErrorResumeNext(new HttpResultFunc<FirmWareVersionResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getAppVersion
    public Observable<AppVersionResBean> getAppVersion(HashMap<String, Integer> obj) {
        // The only wrapper whose map is typed HashMap<String, Integer>, so only Integer values can
        // be added.
        return myService.getAppVersion(obj)
                .map(new ServerResultFunc<AppVersionResBean>())
                .onErrorResumeNext(new HttpResultFunc<AppVersionResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //updateUserInfo
    public Observable<LoginResBean> updateUserInfo(HashMap<String, Object> obj) {
        return myService.updateUserInfo(obj)
                .map(new ServerResultFunc<LoginResBean>())
                .onErrorResumeNext(new HttpResultFunc<LoginResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getVerificationCode
    public Observable<ResBean> getVerificationCode(HashMap<String, Object> obj) {
        return myService.getVerificationCode(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //checkVerificationCode
    public Observable<ResBean> checkVerificationCode(HashMap<String, Object> obj) {
        // A wrong code is expected to show up as a nonzero server code, which reaches the caller
        // as onError rather than as a bean.
        return myService.checkVerificationCode(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //register
    public Observable<LoginResBean> register(HashMap<String, Object> obj) {
        // Returns LoginResBean, so a successful registration yields the same bean type as login.
        return myService.register(obj)
                .map(new ServerResultFunc<LoginResBean>())
                .onErrorResumeNext(new HttpResultFunc<LoginResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //resetPassword
    public Observable<ResBean> resetPassword(HashMap<String, Object> obj) {
        return myService.resetPassword(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getBlackList
    public Observable<BlocklstResBean> getBlackList(HashMap<String, Object> obj) {
        // The blacklist is parsed into BlocklstResBean.
        return myService.getBlackList(obj)
                .map(new ServerResultFunc<BlocklstResBean>())
                .onErrorResumeNext(new HttpResultFunc<BlocklstResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getMessageList
    public Observable<MessageResBean> getMessageList(HashMap<String, Object> obj) {
        return myService.getMessageList(obj)
                .map(new ServerResultFunc<MessageResBean>())
                .onErrorResumeNext(new HttpResultFunc<MessageResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //responseMessage
    public Observable<ResBean> responseMessage(HashMap<String, Object> obj) {
        return myService.responseMessage(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getLetterUserList
    public Observable<UserListResBean> getLetterUserList(HashMap<String, Object> obj) {
        // Returns UserListResBean for the letter user list, while getLetterList below returns
        // LetterResBean.
        return myService.getLetterUserList(obj)
                .map(new ServerResultFunc<UserListResBean>())
                .onErrorResumeNext(new HttpResultFunc<UserListResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //getLetterList
    public Observable<LetterResBean> getLetterList(HashMap<String, Object> obj) {
        return myService.getLetterList(obj)
                .map(new ServerResultFunc<LetterResBean>())
                .onErrorResumeNext(new HttpResultFunc<LetterResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //sendLetter
    public Observable<ResBean> sendLetter(HashMap<String, Object> obj) {
        // On success only code 0 is reported; the call returns no letter data here.
        return myService.sendLetter(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getFamilyList
    public Observable<FamilyListResBean> getFamilyList(HashMap<String, Object> obj) {
        return myService.getFamilyList(obj)
                .map(new ServerResultFunc<FamilyListResBean>())
                .onErrorResumeNext(new HttpResultFunc<FamilyListResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //addFamily
    public Observable<AddContactsResBean> addFamily(HashMap<String, Object> obj) {
        // addFamily and deleteFamily below both return AddContactsResBean, so one handler can
        // serve both results.
        return myService.addFamily(obj)
                .map(new ServerResultFunc<AddContactsResBean>())
                .onErrorResumeNext(new HttpResultFunc<AddContactsResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //deleteFamily
    public Observable<AddContactsResBean> deleteFamily(HashMap<String, Object> obj) {
        return myService.deleteFamily(obj)
                .map(new ServerResultFunc<AddContactsResBean>())
                .onErrorResumeNext(new HttpResultFunc<AddContactsResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //feedBack
    public Observable<ResBean> feedBack(HashMap<String, Object> obj) {
        return myService.feedBack(obj)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getShareUrl
    public Observable<StringDataResBean> getShareUrl(HashMap<String, Object> obj) {
        // getShareUrl and getOrder both return StringDataResBean, so both results are read from
        // the same bean type.
        return myService.getShareUrl(obj)
                .map(new ServerResultFunc<StringDataResBean>())
                .onErrorResumeNext(new HttpResultFunc<StringDataResBean>())
                .subscribeOn(Schedulers.newThread());
    }



    //getAuthData
    public Observable<AuthDataResBean> getAuthData(HashMap<String, Object> obj) {
        return myService.getAuthData(obj)
                .map(new ServerResultFunc<AuthDataResBean>())
                .onErrorResumeNext(new HttpResultFunc<AuthDataResBean>())
                .subscribeOn(Schedulers.newThread());
    }


    //getGoodsList
    public Observable<GoodsListResBean> getGoodsList(HashMap<String, Object> map) {
        // The parameter is named map instead of obj, but it is forwarded unchanged in the same
        // way.
        return myService.getGoodsList(map)
                .map(new ServerResultFunc<GoodsListResBean>())
                .onErrorResumeNext(new HttpResultFunc<GoodsListResBean>())
                .subscribeOn(Schedulers.newThread());
    }


    //getOrder
    public Observable<StringDataResBean> getOrder(HashMap<String, Object> obj) {
        return myService.getOrder(obj)
                .map(new ServerResultFunc<StringDataResBean>())
                .onErrorResumeNext(new HttpResultFunc<StringDataResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    //getLicense
    public Observable<LicenseInfoResBean> getLicense(HashMap<String, Object> map) {
        // getLicense returns LicenseInfoResBean; agreeLicense below returns plain ResBean.
        return myService.getLicense(map)
                .map(new ServerResultFunc<LicenseInfoResBean>())
                .onErrorResumeNext(new HttpResultFunc<LicenseInfoResBean>())
                .subscribeOn(Schedulers.newThread());
    }
    //agreeLicense
    public Observable<ResBean> agreeLicense(HashMap<String, Object> map) {
        return myService.agreeLicense(map)
                .map(new ServerResultFunc<ResBean>())
                .onErrorResumeNext(new HttpResultFunc<ResBean>())
                .subscribeOn(Schedulers.newThread());
    }


    //getTrackPhotos
    public Observable<TrackPicsResBean> getTrackPhotos(HashMap<String, Object> map) {
        // Last wrapper and the same pipeline: code check, error conversion, then a new thread per
        // subscription.
        return myService.getTrackPhotos(map)
                .map(new ServerResultFunc<TrackPicsResBean>())
                .onErrorResumeNext(new HttpResultFunc<TrackPicsResBean>())
                .subscribeOn(Schedulers.newThread());
    }

    /*-------------------------------------------RxJava--------------------------------------------*/

    /**
     * 封装服务器异常错误，在try-catch语句块后的代码是根据返回成功的数据进行的操作，防止服务器的错误异常到达catch块执行已解析错误的代码块
     * 将所有服务器错误信息都抛到catch块
     *
     * @param <T>
     */
    private class ServerResultFunc<T extends ResBean> implements Func1<T, T> {

        /**
         * Runs inside map on every parsed body. Example: code 0 returns the same bean to onNext.
         * Code 5, or any other nonzero value, throws ServerException(5, message); map turns that
         * into onError, and HttpResultFunc then passes it to ExceptionEngine. A null body would
         * throw NullPointerException at getCode and take the same error path.
         */
        @Override
        public T call(T lorenResBean) {
            // Logged before the check, so failing codes are visible too when LogUtils.DEBUG is on.
            if (LogUtils.DEBUG) Log.e(TAG, "call: code = " + lorenResBean.getCode() + " msg = " + lorenResBean.getMessage());
            // Zero is the only code treated as success; negative codes fail as well.
            if (lorenResBean.getCode() != 0) {
                throw new ServerException(lorenResBean.getCode(), lorenResBean.getMessage());
            }
            return lorenResBean;
        }
    }

    //请求异常时（非服务器错误），抛到catch中
    private class HttpResultFunc<T extends ResBean> implements Func1<Throwable, Observable<T>> {

        /**
         * Called by onErrorResumeNext with any upstream error, whether a network failure, a parse
         * failure or a ServerException thrown by ServerResultFunc.
         */
        @Override
        public Observable<T> call(Throwable t) {
            // Observable.error ends the stream with the converted throwable rather than resuming
            // with data, so subscribers see only onError. The type they receive depends on
            // ExceptionEngine.handleException.
            return Observable.error(ExceptionEngine.handleException(t));
        }
    }

}
