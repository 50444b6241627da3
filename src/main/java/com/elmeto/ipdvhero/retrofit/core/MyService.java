package com.elmeto.ipdvhero.retrofit.core;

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

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * MyService 通过接口形式代表了一个请求，里面依次排开了各个请求的执行操作。<br/>
 * <br/>
 */
public interface MyService {

    /*-------------   子系统 accounts 路由    --------------*/

    /**
     * 登录
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/signin")
    Observable<LoginResBean> login(@Body HashMap<String, Object> requestBody);

    /**
     * 注册
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/signup")
    Observable<LoginResBean> register(@Body HashMap<String, Object> requestBody);

    /**
     * 更新用户信息
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/update")
    Observable<LoginResBean> updateUserInfo(@Body HashMap<String, Object> requestBody);

    /**
     * 获取用户信息
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/uinfo")
    Observable<LoginResBean> getUserInfo(@Body HashMap<String, Object> requestBody);

    /**
     * 添加联系人
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/addcontacts")
    Observable<AddContactsResBean> addFamily(@Body HashMap<String, Object> requestBody);

    /**
     * 移除联系人
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/deletecontacts")
    Observable<AddContactsResBean> deleteFamily(@Body HashMap<String, Object> requestBody);

    /**
     * 获取联系人列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/contacts")
    Observable<FamilyListResBean> getFamilyList(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 common 路由    --------------*/

    /**
     * 获取截止目前，最新的App版本号
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/common/appversion")
    Observable<AppVersionResBean> getAppVersion(@Body HashMap<String, Integer> requestBody);

    /**
     * 当前最新的版权协议
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/common/license")
    Observable<LicenseInfoResBean> getLicense(@Body HashMap<String, Object> requestBody);

    /**
     * 同意最新的版权协议
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/common/agreelic")
    Observable<ResBean> agreeLicense(@Body HashMap<String, Object> requestBody);

    /**
     * 获取截止目前，最新的设备固件版本号
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/common/firmwareversion")
    Observable<FirmWareVersionResBean> getFirmWareVersion(@Body HashMap<String, Object> requestBody);

    /**
     * 获取验证码
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/common/verify/getcode")
    Observable<ResBean> getVerificationCode(@Body HashMap<String, Object> requestBody);

    /**
     * 核对验证码
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/common/verify/checkcode")
    Observable<ResBean> checkVerificationCode(@Body HashMap<String, Object> requestBody);

    /**
     * 反馈
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */

    @POST("/feedbacks/add")
    Observable<ResBean> feedBack(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 accounts 路由    --------------*/

    /**
     * 修改密码
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/accounts/changepwd")
    Observable<ResBean> resetPassword(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 message 路由    --------------*/

    /**
     * 获取消息数目 & 最新消息
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/message/msglist")
    Observable<MessageResBean> getMessageList(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 mid 路由    --------------*/

    /**
     * 获取我的云存储信息
     *
     * @return 请求结果
     */
    @POST("/mid/cloudstorage")
    Observable<CloudStateResBean> getCloudState();

    /**
     * 获取上传云端存储OSS的STS签名
     *
     * @return 请求结果
     */
    @POST("/mid/sts")
    Observable<STSResBean> getSTS();

    /*-------------   子系统 photos 路由    --------------*/

    /**
     * 获取我的照片
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/list")
    Observable<VideoListResBean> getPhotos(@Body HashMap<String, Object> requestBody);

    /**
     * 删除照片
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/delete")
    Observable<ResBean> deletePhotos(@Body HashMap<String, Object> requestBody);

    /**
     * 编辑照片信息
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/editphoto")
    Observable<ResBean> updatePicInfo(@Body HashMap<String, Object> requestBody);

    /**
     * 获取照片详情
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/info")
    Observable<InfoResBean> getPicInfo(@Body HashMap<String, Object> requestBody);

    /**
     * 获取照片的其他人评论列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/comments/list")
    Observable<CommentListResBean> getPictureCommentList(@Body HashMap<String, Object> requestBody);

    /**
     * 评论照片
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/comment")
    Observable<CommentResBean> commentPicture(@Body HashMap<String, String> requestBody);

    /**
     * 删除照片评论-记录他人评论照片的CommId
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/deltecomment")
    Observable<ResBean> deletePictureComment(@Body HashMap<String, Object> requestBody);

    /**
     * 点赞或取消点赞照片
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/photos/like")
    Observable<LikeResBean> likePicture(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 vod 路由    --------------*/

    /**
     * 创建视频记录 & 获取上传视频OSS需要的签名
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/uploadauth")
    Observable<AuthDataResBean> getAuthData(@Body HashMap<String, Object> requestBody);

    /**
     * 获取我的视频列表
     *
     * @return 请求结果
     */
    @POST("/vod/getvids")
    Observable<GetVidsResBean> getVideoes(@Body HashMap<String, Object> requestBody);

    /**
     * 获取好友的视频列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/friendvids")
    Observable<FriendVidsResBean> getFriendVideoes(@Body HashMap<String, Object> requestBody);

    /**
     * 获取特定玩家的视频列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/playervids")
    Observable<PlayerVidsResBean> getPlayerVideoes(@Body HashMap<String, Object> requestBody);

    /**
     * 删除视频
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/delvids")
    Observable<ResBean> deleteVideos(@Body HashMap<String, Object> requestBody);

    /**
     * 获取视频分享链接
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/sharevidurl")
    Observable<StringDataResBean> getShareUrl(@Body HashMap<String, Object> requestBody);

    /**
     * 获取视频评论列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/vidcomms")
    Observable<VidCommsResBean> getVideoCommentList(@Body HashMap<String, Object> requestBody);

    /**
     * 删除视频评论
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/delvidcomm")
    Observable<ResBean> deleteVideoComment(@Body HashMap<String, Object> requestBody);

    /**
     * 评论视频
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/commvid")
    Observable<CommentResBean> commentVideo(@Body HashMap<String, String> requestBody);

    /**
     * 点赞或取消点赞视频
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/likevid")
    Observable<LikeResBean> likeVideo(@Body HashMap<String, String> requestBody);

    /**
     * 获取视频详情
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/vidinfo")
    Observable<VidInfoResBean> getVideoInfo(@Body HashMap<String, Object> requestBody);

    /**
     * 编辑视频信息
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/vod/updatevid")
    Observable<ResBean> updateVideoInfo(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 society 路由    --------------*/

    /**
     * 获取好友列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/frdlst")
    Observable<FrdlstResBean> getFriendList(@Body HashMap<String, Object> requestBody);

    /**
     * 获取黑名单列表
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/blocklst")
    Observable<BlocklstResBean> getBlackList(@Body HashMap<String, Object> requestBody);

    /**
     * 请求添加好友
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/reqfrd")
    Observable<ResBean> addFriend(@Body HashMap<String, Object> requestBody);

    /**
     * 响应好友请求
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/resfrd")
    Observable<ResBean> responseMessage(@Body HashMap<String, Object> requestBody);

    /**
     * 解除好友屏蔽（黑名单）关系
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/unblockfrd")
    Observable<ResBean> cancelShield(@Body HashMap<String, Object> requestBody);

    /**
     * 屏蔽好友
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/blockfrd")
    Observable<ResBean> shieldUser(@Body HashMap<String, Object> requestBody);

    /**
     * 移除好友
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/rmfrd")
    Observable<ResBean> removeFriend(@Body HashMap<String, Object> requestBody);

    /**
     * 好友备注
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/remarkfrd")
    Observable<ResBean> remarkFriend(@Body HashMap<String, Object> requestBody);

    /**
     * 获取玩家的轨迹照片记录
     *
     * @param requestBody 请求实体
     * @return 请求结果
     */
    @POST("/society/playerpaths")
    Observable<TrackPicsResBean> getTrackPhotos(@Body HashMap<String, Object> requestBody);

    /**
     * 举报照片
     *
     * @param requestBody 请求实体 photoid
     * @return 请求结果
     */
    @POST("/society/reportphoto")
    Observable<ResBean> reportPhoto(@Body HashMap<String, Object> requestBody);

    /**
     * 举报视频
     *
     * @param requestBody 请求实体 vid
     * @return 请求结果
     */
    @POST("/society/reportvideo")
    Observable<ResBean> reportVideo(@Body HashMap<String, Object> requestBody);

    /**
     * 屏蔽照片
     *
     * @param requestBody 请求实体 photoid
     * @return 请求结果
     */
    @POST("/society/blockphoto")
    Observable<ResBean> shieldPhoto(@Body HashMap<String, String> requestBody);

    /**
     * 屏蔽视频
     *
     * @param requestBody 请求实体 vid
     * @return 请求结果
     */
    @POST("/society/blockvideo")
    Observable<ResBean> shieldVideo(@Body HashMap<String, String> requestBody);

    /*-------------   子系统 third 路由    --------------*/

    /**
     * 获取微信用户信息（含UnionID）
     *
     * @param map 请求实体
     * @return 请求结果
     */
    @GET("/sns/userinfo")
    Observable<WeChatUnionIDBean> getUnionID(@QueryMap HashMap<String, String> map);

    /**
     * 微信登录成功后，调用此请求可刷新Access_Token
     *
     * @param map 请求实体
     * @return 请求结果
     */
    @GET("/sns/oauth2/refresh_token")
    Observable<WeChatRefreshTokenBean> refreshAccessToken(@QueryMap HashMap<String, String> map);

    /**
     * 新浪刷新Access_Token
     *
     * @param map 请求实体
     * @return 请求结果
     */
    @POST("/oauth2/access_token")
    Observable<SinaRefreshTokenBean> refreshAccessTokenSina(@QueryMap HashMap<String, String> map);
    /*-------------   子系统 letter 路由    --------------*/

    /**
     * @send: 发送一封信件
     *
     * @return：返回一个类ResBean
     */
    @POST("/society/letters/send")
    Observable<ResBean> sendLetter(@Body HashMap<String, Object> requestBody);

    /**
     * @listletters: 获取信件列表，分页使用。
     *
     * @return：返回一个类LetterResBean
     */
    @POST("/society/letters/list")
    Observable<LetterResBean> getLetterList(@Body HashMap<String, Object> requestBody);

    /**
     * @listletterusers：获取有过信件往来的好友，分页使用。
     *
     * @return：返回一个类UserListResBean
     */
    @POST("/society/letters/users")
    Observable<UserListResBean> getLetterUserList(@Body HashMap<String, Object> requestBody);

    /*-------------   子系统 trade 路由    --------------*/

    /**
     * @goods 获取商品列表
     */
    @POST("/trade/goods")
    Observable<GoodsListResBean> getGoodsList(@Body HashMap<String, Object> requestBody);

    /**
     * @neworder 创建订单
     */
    @POST("/trade/neworder")
    Observable<StringDataResBean> getOrder(@Body HashMap<String, Object> requestBody);

}
