/*
 * Turns error response bodies from the server into toast messages for the user. Most methods parse
 * the string into HttpException with Json.fromJson and branch on errorCode: 999 checks
 * fieldErrors, 1000 checks the message text, and other codes show a generic text. When a branch's
 * inner check fails, nothing is shown. addEcgError shows nothing; it keeps the body parsed as an
 * EcgDataModel in the public field.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.Json;
import com.obvifen.utils.ToastUtils;

public class ErrorService {

    Context mContext;

    /**
     * Null until addEcgError runs; afterwards it holds the model parsed from the last body passed
     * in.
     */
    public EcgDataModel ecgDataModel = null;

    public ErrorService(Context context) {
        this.mContext = context;
    }

    /**
     * Parses the same string twice, as an HttpException and with a new Gson as an EcgDataModel;
     * only the model is stored.
     */
    public void addEcgError(String data) {

        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        String message = error.message;
        Gson gson = new Gson();
        ecgDataModel = gson.fromJson(data,EcgDataModel.class);

    }

    public void addUserError(String data) {
        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        // Code 999 toasts only if the phone field has an error; a 999 for another field shows
        // nothing.
        if (errorCode==999){
            if (error.fieldErrors.phone!=null){
                ToastUtils.show(mContext,"该手机号不可重复添加");
            }
        }else if (errorCode==1000){
            // Matches a substring of the server's message; a 1000 whose message lacks it shows
            // nothing.
            if (error.message.contains("服务机构")){
                ToastUtils.show(mContext,"服务机构代码不存在！");
            }
        }else {
            ToastUtils.show(mContext,"添加用户失败！");
        }
    }

    public void forgetPasswordError(String data) {
        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        if (errorCode==999){
            if (error.fieldErrors.verificationcode !=null){
                ToastUtils.show(mContext,mContext.getString(R.string.verification_code_error));
            }
        }else if (errorCode==1000){
            ToastUtils.show(mContext,mContext.getString(R.string.number_not_register));
        }else {
            // The raw response body is put in front of the localised failure text.
            ToastUtils.show(mContext,data+","+mContext.getString(R.string.modify_verification_code_fail));
         }
    }

    public void loginError(String data) {

        // Hides the loading dialog first, so it closes even when no toast follows.
        LoadingDialog.hideLoadingDialog();
        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        String message = error.message;
        // For code 1000, the message is checked for "not registered" before "password". If neither
        // matches, no toast is shown.
        if (errorCode == 1000) {
            if (message.contains("未注册")){
                ToastUtils.show(mContext, "该账号未注册，请先注册");
            }else if(message.contains("密码")){
                ToastUtils.show(mContext, "密码错误");
            }
        } else {
            ToastUtils.show(mContext, "登录失败");
        }
    }


    public void registerError(String data) {
        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        // Every branch shows the server's message as it is, so the toast is the same whatever the
        // code.
        if (errorCode == 10004) {
            ToastUtils.show(mContext, error.message);
        } else if (errorCode == 10001) {
            ToastUtils.show(mContext, error.message);
        } else {
            ToastUtils.show(mContext, error.message);
        }
    }


    public void updateUserError(String data) {
        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        if (errorCode==999){
            if (error.fieldErrors.phone!=null){
                ToastUtils.show(mContext,"该手机号不可重复添加");
            }
        }else if (errorCode==1000){
            if (error.message.contains("服务机构")){
                ToastUtils.show(mContext,"服务机构代码不存在！");
            }
        }else {
            ToastUtils.show(mContext,"修改用户信息失败！");
        }
    }

    public void verifyCodeError(String data) {
        HttpException error = Json.fromJson(data,HttpException.class);
        int errorCode = error.errorCode;
        // Codes 1000 and 999 both toast only when the verificationcode field has an error; any
        // other code shows nothing.
        if (errorCode == 1000) {
            if (error.fieldErrors.verificationcode!=null){
                ToastUtils.show(mContext, "验证码错误");
            }
        }else if (errorCode == 999) {
             if (error.fieldErrors.verificationcode!=null){
                ToastUtils.show(mContext, "验证码错误");
            }
        }
    }
}
