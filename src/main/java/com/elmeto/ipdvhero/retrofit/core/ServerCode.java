/*
 * Lists the result codes that the server's responses are read into, from SUCCESS and FAILED to
 * specific account, verification-code, contact, order, photo and video errors, with no logic of
 * its own.
 */
package com.elmeto.ipdvhero.retrofit.core;

/**
 * The constants declare no values, so name() and ordinal() follow the declared spelling and order
 * (SUCCESS is 0); renaming or inserting constants changes what any valueOf() or ordinal() lookup
 * returns.
 */
public enum ServerCode {
    /**
     * 请求成功
     */
    SUCCESS,
    /**
     * 请求失败
     */
    FAILED,
    /**
     * 手机号已注册
     */
    MOBILE_REGISTERED,
    /**
     * 第三方已注册
     */
    THIRD_PLATFORM_REGISTERED,
    /**
     * 注册失败
     */
    SIGN_UP_FAILED,
    /**
     * 登录失败
     */
    SIGN_IN_FAILED,
    /**
     * 更新失败
     */
    UPDATE_FAILED,
    /**
     * 参数错误
     */
    ARGUMENTS_ERROR,
    /**
     * 未认证
     */
    UNAUTHENTICATED,
    /**
     * 视频不存在
     */
    VIDEO_NOT_FOUND,
    /**
     * 验证码请求过于频繁
     */
    AUTH_CODE_TOO_FREQUENT,
    /**
     * 验证码超过尝试限制
     */
    AUTH_CODE_EXCEED,
    /**
     * 验证码错误
     */
    AUTH_CODE_WRONG,
    /**
     * 验证码过期
     */
    AUTH_CODE_EXPIRED,
    /**
     * 手机号未注册
     */
    MOBILE_UNREGISTERED,
    /**
     * 非法参数
     */
    ILLEGAL_ARGUMENTS,
    /**
     * 帐号或密码错误
     */
    ACCOUNT_OR_PASSWORD_INCORRECT,
    /**
     * 邮箱已注册
     */
    EMAIL_REGISTERED,
    /**
     * 邮箱未注册
     */
    EMAIL_UNREGISTERED,
    /**
     * 第三方未注册
     */
    THIRD_PLATFORM_UNREGISTERED,
    /**
     * 验证码效验无效
     */
    AUTH_CODE_INVALID,
    /**
     * 用户不存在
     */
    USER_NOT_EXISTS,
    /**
     * 不可以修改邮箱
     */
    CAN_NOT_MODIFY_EMAIL,
    /**
     * 不可以修改手机号和国家编号
     */
    CAN_NOT_MODIFY_MOBILE_AND_COUNTRY_CODE,
    /**
     * 增加或者删除联系人的时候，联系人已经存在
     */
    CONTACT_EXISTS,
    /**
     * 购买订单的时候的商品编码不存在
     */
    NO_SUCH_GOODS,
    /**
     * 指定的订单编号不存在
     */
    NO_SUCH_ORDER,
    /**
     * 照片不存在
     */
    PHOTO_NOT_FOUND,
    /**
     * 不可以在限制时间内删除视频
     */
    CAN_NOT_DELETE_VIDEO_IN_LIMIT_TIME,
    /**
     * 不可以在限制时间内删除照片
     */
    CAN_NOT_DELETE_PHOTO_IN_LIMIT_TIME;
}
