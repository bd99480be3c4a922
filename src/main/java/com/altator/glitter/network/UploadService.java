/*
 * Declares the HTTP calls Retrofit turns into requests for theme feeds, uploads and theme updates;
 * each relative path resolves against the base URL of the Retrofit instance that creates the
 * service, and each method returns a Call the caller must execute or enqueue.
 */
package com.altator.glitter.network;

import com.altator.glitter.model.FeedQueryJSON;
import com.altator.glitter.model.GenericResponseJSON;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface UploadService {

    @FormUrlEncoded
    @POST("delete.php")
    Call<GenericResponseJSON> delete(@Field("themeId") int id);

    @GET("feed.doc")
    Call<FeedQueryJSON> getFeed();

    /**
     * Issues the same GET of feed.doc as getFeed.
     */
    @GET("feed.doc")
    Call<FeedQueryJSON> getFeedAdmin();

    /**
     * The encoded path value is inserted without escaping, so index 3 requests
     * categories/cat3.doc.
     */
    @GET("categories/cat{category_index}.doc")
    Call<FeedQueryJSON> getCategoryFeed(@Path(value = "category_index", encoded = true) int category_index);

    @Multipart
    @POST("uploadfile.php")
    Call<GenericResponseJSON> uploadFile(@Part("themeAuthor") String themeAuthor, @Part MultipartBody.Part file);

    @Multipart
    @POST("uploadfile_on.php")
    Call<GenericResponseJSON> uploadFileAdmin(@Part("themeAuthor") String themeAuthor, @Part MultipartBody.Part file);

    @Multipart
    @POST("update_thumb.php")
    Call<GenericResponseJSON> uploadThumbnail(@Part("updateThemeId") int updateThemeId, @Part MultipartBody.Part file);

    @Multipart
    @POST("update_mask.php")
    Call<GenericResponseJSON> uploadMask(@Part("updateThemeId") int updateThemeId, @Part("invertEnabled") int invertEnabled, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("accept.php")
    Call<GenericResponseJSON> accept(@Field("themeId") int themeId);

    @GET()
    Call<ResponseBody> download(@Url String url);

    /**
     * A List field sends one pair per element, so categories a and b become
     * categories[]=a&categories[]=b in the form body.
     */
    @FormUrlEncoded
    @POST("set_categories.php")
    Call<FeedQueryJSON> setCategoriesForTheme(@Field("themeId") int themeId, @Field("categories[]") List<String> categories, @Field("premium") int premium);
}
