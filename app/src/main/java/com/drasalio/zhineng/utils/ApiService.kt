/*
 * Declares the backend as Retrofit suspend calls, each answering the BaseResponse envelope that
 * BaseViewModel.launch runs on the IO dispatcher and splits by code. GET calls send their
 * arguments as query parameters. POST calls send them as form fields, which is why @FormUrlEncoded
 * goes with every @Field or @FieldMap, and the upload sends one multipart part. Calls whose data
 * is Any are read only for their code; picture and coin-log pages carry a limit, and a shorter
 * page is the last.
 */
package com.drasalio.zhineng.utils

import com.drasalio.zhineng.base.BaseResponse
import com.drasalio.zhineng.entity.MyTipMessage
import com.drasalio.zhineng.entity.HomeAdBean
import com.drasalio.zhineng.entity.KeywordBean
import com.drasalio.zhineng.entity.MyRoleBean
import com.drasalio.zhineng.entity.MyRoleListBean
import com.drasalio.zhineng.entity.RoleClassifyItemBean
import com.drasalio.zhineng.entity.RoleItemBean
import com.drasalio.zhineng.entity.RoleListBean
import com.drasalio.zhineng.entity.CollectListBean
import com.drasalio.zhineng.entity.InviteListBean
import com.drasalio.zhineng.entity.LoginEntity
import com.drasalio.zhineng.entity.MinePersonBean
import com.drasalio.zhineng.entity.TabConfig
import com.drasalio.zhineng.entity.UpdateBean
import com.drasalio.zhineng.entity.UserX
import com.drasalio.zhineng.entity.AiCreateItem
import com.drasalio.zhineng.entity.AiDialogueTable
import com.drasalio.zhineng.entity.CoinBean
import com.drasalio.zhineng.entity.CoinLogListBean
import com.drasalio.zhineng.entity.Goods
import com.drasalio.zhineng.entity.OrderBean
import com.drasalio.zhineng.entity.PicDetailBean
import com.drasalio.zhineng.entity.PicGenDescBean
import com.drasalio.zhineng.entity.PicLabelBean
import com.drasalio.zhineng.entity.PicListBean
import com.drasalio.zhineng.entity.PicStyleBean
import com.drasalio.zhineng.entity.PicTaskBean
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The backend's calls, one per view model call (the stub server in stubs/server answers them). */
interface ApiService {
    // ---- main ----
    @GET("api/version")
    suspend fun checkUpdate(): BaseResponse<UpdateBean>

    @GET("api/tab_config")
    suspend fun getMainTabConfig(): BaseResponse<TabConfig>

    // ---- user ----
    @GET("api/user/info")
    suspend fun getUserData(): BaseResponse<UserX>

    /**
     * file is one ready-made part with its form name and body; the answer is a raw JsonObject, so
     * the caller reads its fields by name.
     */
    @Multipart
    @POST("api/upload")
    suspend fun uploadFile(@Part file: MultipartBody.Part): BaseResponse<JsonObject>

    /**
     * Each map entry goes out as one form field, so the caller chooses which fields to send.
     */
    @FormUrlEncoded
    @POST("api/user/update")
    suspend fun updateUserInfo(@FieldMap params: Map<String, String>): BaseResponse<Any>

    @GET("api/user/person")
    suspend fun getPersonData(): BaseResponse<MinePersonBean>

    // ---- login and bind phone ----
    @FormUrlEncoded
    @POST("api/sms/code")
    suspend fun getSmsCode(@Field("phone") phone: String): BaseResponse<Any>

    /**
     * phone and code are the number and the SMS code that getSmsCode asked for; the answer is the
     * token and user that UserManager keeps.
     */
    @FormUrlEncoded
    @POST("api/login")
    suspend fun codeLogin(@Field("phone") phone: String, @Field("code") code: String): BaseResponse<LoginEntity>

    /**
     * Takes the same phone and SMS code pair as codeLogin.
     */
    @FormUrlEncoded
    @POST("api/user/bind_phone")
    suspend fun bindPhone(@Field("phone") phone: String, @Field("code") code: String): BaseResponse<Any>

    @POST("api/user/delete")
    suspend fun deleteAccount(): BaseResponse<Any>

    // ---- invites ----
    @FormUrlEncoded
    @POST("api/invite/code")
    suspend fun inviteCode(@Field("code") code: String): BaseResponse<Any>

    /**
     * The invite totals come with every page, so the first page alone is enough for them.
     */
    @GET("api/invite/list")
    suspend fun getInviteList(@Query("page") page: Int): BaseResponse<InviteListBean>

    // ---- favourites ----
    @FormUrlEncoded
    @POST("api/collect/add")
    suspend fun addCollect(@Field("message") message: String): BaseResponse<Any>

    @GET("api/collect/list")
    suspend fun getCollectList(@Query("page") page: Int): BaseResponse<CollectListBean>

    /**
     * id is a Collect.id from getCollectList.
     */
    @FormUrlEncoded
    @POST("api/collect/del")
    suspend fun delCollect(@Field("id") id: Int): BaseResponse<Any>

    // ---- roles ----
    @GET("api/role/classify")
    suspend fun getRoleClassify(): BaseResponse<List<RoleClassifyItemBean>>

    @GET("api/role/list")
    suspend fun getRoleList(
        @Query("page") page: Int,
        @Query("keyword") keyword: String?,
        @Query("classify_id") classifyId: Int?,
        @Query("is_recommend") isRecommend: Int?
    ): BaseResponse<RoleListBean>

    /**
     * isLike and isHas in the answer are for the current user.
     */
    @GET("api/role/detail")
    suspend fun getRoleDetail(@Query("id") id: Int): BaseResponse<RoleItemBean>

    /**
     * data is Any, so the caller does not get the new like count from this call.
     */
    @FormUrlEncoded
    @POST("api/role/like")
    suspend fun roleLike(@Field("id") id: Int, @Field("type") type: Int): BaseResponse<Any>

    @GET("api/role/hot_keyword")
    suspend fun getHotKeyword(): BaseResponse<List<KeywordBean>>

    /**
     * role_id is a RoleItemBean id; the answer is the user's new MyRoleBean, which has its own id
     * besides roleId.
     */
    @FormUrlEncoded
    @POST("api/role/my/add")
    suspend fun addMyRole(@Field("role_id") roleId: Int): BaseResponse<MyRoleBean>

    @FormUrlEncoded
    @POST("api/role/my/del")
    suspend fun delMyRole(@Field("id") id: Int): BaseResponse<Any>

    @GET("api/role/my/list")
    suspend fun getMyRoleList(@Query("page") page: Int): BaseResponse<MyRoleListBean>

    /**
     * Both settings are sent together, so a change to one must resend the other's current value.
     */
    @FormUrlEncoded
    @POST("api/role/my/setting")
    suspend fun updateMyRoleSetting(
        @Field("id") id: Int,
        @Field("talk_number") talkNumber: Int,
        @Field("associate_ability") associateAbility: Float
    ): BaseResponse<Any>

    // ---- chat ----
    @FormUrlEncoded
    @POST("api/chat/refresh")
    suspend fun refreshChat(@Field("key") key: String): BaseResponse<Any>

    /**
     * question goes in the query string, which Retrofit URL-encodes; the answer is plain
     * suggestion strings.
     */
    @GET("api/chat/same_question")
    suspend fun getSameQuestion(@Query("question") question: String, @Query("role_id") roleId: Int): BaseResponse<List<String>>

    /**
     * Gson fills only title, subTitle and icon; each tip's type is always 99 from its getter.
     */
    @GET("api/chat/home/tips")
    suspend fun getHomePreMessage(): BaseResponse<List<MyTipMessage>>

    @GET("api/chat/home/ad")
    suspend fun homeAd(): BaseResponse<HomeAdBean>

    // ---- ai writing ----
    @GET("api/write/list")
    suspend fun getAiWriteList(@Query("type") type: Int): BaseResponse<List<AiCreateItem>>

    /**
     * id is a String here, as AiCreateItem.id is.
     */
    @GET("api/write/form")
    suspend fun getAiWriteTable(@Query("id") id: String): BaseResponse<List<AiDialogueTable>>


    // ---- pictures ----
    @GET("api/pic/styles")
    suspend fun getPicStyleList(): BaseResponse<List<PicStyleBean>>

    @GET("api/pic/prompts")
    suspend fun getPicGenDescList(): BaseResponse<List<PicGenDescBean>>

    @GET("api/pic/labels")
    suspend fun getPicLabelList(): BaseResponse<List<PicLabelBean>>

    /**
     * labelId is a PicLabelBean id; a page shorter than limit ends the list.
     */
    @GET("api/pic/square")
    suspend fun getLabelPicList(@Query("page") page: Int, @Query("labelId") labelId: Int): BaseResponse<PicListBean>

    @GET("api/pic/mine")
    suspend fun getMyPicList(@Query("page") page: Int): BaseResponse<PicListBean>

    @FormUrlEncoded
    @POST("api/pic/delete")
    suspend fun delMyPic(@Field("id") id: Int): BaseResponse<Any>

    /** Answers the new task's id. */
    @FormUrlEncoded
    @POST("api/pic/generate")
    suspend fun word2Pic(@Field("styleId") styleId: Int, @Field("prompt") prompt: String, @Field("frameId") frameId: Int): BaseResponse<Int>

    /** Each call moves a running task on; the last answers its image. */
    @GET("api/pic/task/progress")
    suspend fun viewTaskProgress(@Query("taskId") taskId: Int): BaseResponse<PicTaskBean>

    /**
     * taskId is the id that word2Pic answered.
     */
    @GET("api/pic/task/detail")
    suspend fun getTaskDetail(@Query("taskId") taskId: Int): BaseResponse<PicTaskBean>

    /**
     * The picture comes as a PicTaskBean, so its style, prompt, ratio and type come with it.
     */
    @GET("api/pic/detail")
    suspend fun getPicDetail(@Query("id") id: Int): BaseResponse<PicTaskBean>

    @GET("api/pic/same")
    suspend fun getSamePicList(@Query("styleId") styleId: String): BaseResponse<List<PicDetailBean>>


    // ---- purchases ----
    @GET("api/pay/vip/goods")
    suspend fun getGoodsData(): BaseResponse<List<Goods>>

    /**
     * type picks the payment channel; in the answer pay is filled for WeChat and res for Alipay.
     */
    @FormUrlEncoded
    @POST("api/pay/vip/order")
    suspend fun pay(@Field("type") type: Int, @Field("goods_id") goodsId: Int): BaseResponse<OrderBean>

    @GET("api/pay/coin/list")
    suspend fun getCoinList(): BaseResponse<List<CoinBean>>

    /**
     * Unlike pay, the package id comes before type; the form field names, not the order, tell the
     * server which is which.
     */
    @FormUrlEncoded
    @POST("api/pay/coin/order")
    suspend fun coinPay(@Field("id") id: Int, @Field("type") type: Int): BaseResponse<OrderBean>

    /**
     * type is sent as given; a page shorter than limit is the last.
     */
    @GET("api/coin/log")
    suspend fun getCoinLogList(@Query("page") page: Int, @Query("type") type: Int): BaseResponse<CoinLogListBean>
}
