/*
 * Declares the POST endpoints that Retrofit turns into calls. Each path is relative, so it
 * resolves against the base URL set in HttpProvider. Every method except order takes a raw
 * RequestBody as the whole request body. Gson parses each reply into the declared type, which is
 * delivered as an Observable.
 */
package com.cymezo.qiman.http

import com.cymezo.qiman.entity.BaseBean
import com.cymezo.qiman.entity.ImageResultBean
import com.cymezo.qiman.entity.MergeResultBean
import com.cymezo.qiman.entity.OrderBean
import com.cymezo.qiman.entity.PriceBean
import com.cymezo.qiman.entity.TempBean
import com.cymezo.qiman.entity.TransPhotoBean
import com.cymezo.qiman.entity.WeChatBack
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * createOrder and createOrderWeChat post to the same path. The reply is parsed as TempBean or as
 * WeChatBack depending on which method the caller picks.
 */
interface HttpService {

    //漫画头像风格转换
    @POST("qiman/")
    fun qmImageResult(@Body requestBody: RequestBody): Observable<ImageResultBean>

    //背景替换
    @POST("qiman/merge_bg")
    fun qmImageMerge(@Body requestBody: RequestBody): Observable<MergeResultBean>

    //获取价格
    @POST("qiman/price")
    fun qmPrice(@Body requestBody: RequestBody): Observable<PriceBean>

    //创建订单
    @POST("qiman/create_order")
    fun createOrder(@Body requestBody: RequestBody): Observable<TempBean>

    //创建订单
    @POST("qiman/create_order")
    fun createOrderWeChat(@Body requestBody: RequestBody): Observable<WeChatBack>

    //支付宝回调
    @POST("qiman/alipay_notice")
    fun alipayNotice(@Body requestBody: RequestBody): Observable<TempBean>

    //微信支付回调
    @POST("qiman/wechatpay_notice")
    fun weChatNotice(@Body requestBody: RequestBody): Observable<TempBean>

    //分享
    @POST("qiman/share")
    fun share(@Body requestBody: RequestBody): Observable<TempBean>

    //转换图片
    @POST("qiman/trans_photo")
    fun transPhoto(@Body requestBody: RequestBody): Observable<TransPhotoBean>

    //打点
    @POST("qiman/buried_point")
    fun buriedPoint(@Body requestBody: RequestBody): Observable<BaseBean>

    //我的订单
    @POST("qiman/order_list")
    fun order(): Observable<OrderBean>

}
