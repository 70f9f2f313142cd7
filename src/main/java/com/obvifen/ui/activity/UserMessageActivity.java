/*
 * Shows the signed-in user's profile and lets each field be edited through child screens, pickers
 * and dialogs, starting from a UserModel passed in the launching intent. Each edit returns through
 * onActivityResult or a listener. It updates a pending update* field and the matching label, and
 * often also writes into the application-wide UserModel held by BaseApplication. The "userFlag"
 * extra picks the mode: with "1", birthday and address edits go to the server at once and account
 * log-off is offered; otherwise the save button gathers everything in updateAccount and sends a
 * single update. Changing the head image runs a chain of permission checks, a camera or gallery
 * pick, a system crop into headCropPath, an upload and a follow-up info update.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.ui.dialog.BirthDayPoPuWindow;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.InputPWDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.LogOffDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.DeviceUtils;
import com.obvifen.utils.ToastUtils;
import com.obvifen.utils.UriUtils;
import com.obvifen.utils.ImageFileUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

/**
 * 显示用户信息，例如昵称，头像等
 * 可修改用户信息
 */
public class UserMessageActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "UserMessageActivity";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. GALLERY and CAMERA
     * start the photo source, RESULT is the crop step, and each RESULT_* code belongs to the child
     * screen for one profile field.
     */
    public static final int GALLERY = 161;
    public static final int CAMERA = 162;
    public static final int RESULT = 160;
    public static final int RESULT_NAME = 163;
    public static final int RESULT_SEX = 164;
    public static final int RESULT_HEIGHT = 165;
    public static final int RESULT_WEIGHT = 166;
    public static final int RESULT_LIFE_STYLE = 167;
    public static final int RESULT_ALLERGY = 168;
    public static final int RESULT_PACE = 169;
    public static final int RESULT_EMERGENCY_CONTACT = 170;
    /**
     * Shared by the runtime read/write storage request and by the all-files access settings
     * screen. Both paths end in createDir followed by the camera permission request with code 3.
     */
    private static final int REQUEST_SDCARD_CODE = 273;//存储权限申请


    /**
     * Created in init; used only by updatePhoto to turn the cropped bitmap into upload bytes.
     */
    UserInfoSetting userInfoSetting;
    /**
     * Pixel size asked of the crop activity, together with a 1:1 aspect, so a crop comes back as
     * 200 x 200. These are public static and mutable, so changing them affects every later crop.
     */
    public static int output_X = 200;
    public static int output_Y = 200;
    //头像和相机的路径
    String headCropPath = Environment.getExternalStorageDirectory() + "/ExampleCo/head/head_crop.jpg";
    /**
     * The camera writes the full shot to cameraPath. The crop step reads that shot through a
     * content Uri and writes its result to headCropPath above, which the RESULT case decodes.
     */
    String cameraPath = Environment.getExternalStorageDirectory() + "/ExampleCo/head/head_camera.jpg";
    /**
     * Server-side image path returned by the upload; setHeadImg appends it to a fixed base
     * address.
     */
    String imagePath;
    private Uri imageUri;
    /**
     * Crop output target, set by HeadPortraitClickListener before either photo source starts. It
     * stays null if storage was not mounted at that point; cropRawPhoto passes it as EXTRA_OUTPUT.
     */
    private Uri imageCropUri = null;
    private FrameLayout userHeightLayout, userNameLayout, userSexLayout, useHeadLayout;
    private FrameLayout userBirthdayLayout, userAddressLayout, userLifeStyleLayout, userSleepQualityLayout, userPaceMakerLayout;
    private FrameLayout userWeightLayout, userAllergyLayout, fl_emergency_number;
    private ImageView userHeadImg, cancelBtn;
    private TextView save, star_emergency, tvLogOff;
    private TextView userNameMsg, userSexMsg, userBirthdayMsg, userAddressMsg;
    private TextView userHeightMsg, userWeightMsg, userAllergyMsg, userSleepQualityMsg, userPaceMakerMsg;
    private TextView nameAsteriskImg, sexAsteriskImg, birthdayAsteriskImg, addressAsteriskImg, heightAsteriskImg;
    private TextView weightAsteriskImg, lifeAsteriskImg, allergyAsteriskImg, paceAsteriskImg;
    private TextView tv_emergency_number;
    /**
     * Mode taken from the intent. Only the values "1" (immediate saves, log-off shown) and "2"
     * (post-save navigation in updateAccount) are tested.
     */
    String userFlag;
    /**
     * Recreated on every setHeadPortrait call and dismissed by whichever item of the dialog is
     * tapped.
     */
    AlertDialog headPortraitDialog = null;
    /**
     * Pending values that updateAccount sends. updateSport holds the sport text shown or received,
     * while updateSportKey, the value actually sent, is set only when the life style screen
     * returns.
     */
    private String updateName, updateBirthDay, updateProvice, updateCity, updateAddress, updateSport, updateSportKey;
    /**
     * These stay 0 until the model or a child screen fills them; updateAccount re-derives sex,
     * height and weight from the labels anyway.
     */
    private int updateSex, updateHeight, updateWeight;
    private String emergencyName;
    private String emergencyNumber;
    private String updateAllergy;
    /**
     * Null model values are mapped to false. Smoke and drink have no label and are only carried
     * through to the save.
     */
    private boolean updateSmoke, updateDrink, updatePaceMaker;
    /**
     * A new window is built on each createBirthDialog. updateBirth's success callback dismisses
     * whichever window is current.
     */
    private BirthDayPoPuWindow menuBirthWindow;
    /**
     * Built once and reused across taps, while the password dialog below is rebuilt each time.
     */
    private LogOffDialog mLogOffDialog;
    private InputPWDialog mInputPWDialog;


    /**
     * Used by updatePhoto. The other server calls each build their own UserService.
     */
    UserService userService = new UserService(this);
    /**
     * Starts as the intent's model. It is replaced by the application's model when the life style
     * screen is opened, and RESULT_SEX checks it to decide whether default height and weight
     * apply.
     */
    private UserModel userModel;

    /**
     * Binds every row, label and required-field marker and routes all row clicks to onClick. It
     * calls init last because init reads and writes these views.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_message_layout);

        cancelBtn = (ImageView) findViewById(R.id.user_msg_cancel_btn);
        useHeadLayout = (FrameLayout) findViewById(R.id.user_head_layout);
        userNameLayout = (FrameLayout) findViewById(R.id.user_name_layout);
        userSexLayout = (FrameLayout) findViewById(R.id.user_sex_layout);
        userBirthdayLayout = (FrameLayout) findViewById(R.id.user_birthday_layout);
        userAddressLayout = (FrameLayout) findViewById(R.id.user_address_layout);
        userHeightLayout = (FrameLayout) findViewById(R.id.user_height_layout);
        userWeightLayout = (FrameLayout) findViewById(R.id.user_weight_layout);
        userLifeStyleLayout = (FrameLayout) findViewById(R.id.user_life_style_layout);
        userAllergyLayout = (FrameLayout) findViewById(R.id.user_allergy_layout);
        userSleepQualityLayout = (FrameLayout) findViewById(R.id.user_sleep_quality_layout);
        userPaceMakerLayout = (FrameLayout) findViewById(R.id.user_pace_maker_layout);

        userHeadImg = (ImageView) findViewById(R.id.user_head_img);
        userNameMsg = (TextView) findViewById(R.id.user_name_msg);
        userSexMsg = (TextView) findViewById(R.id.user_sex_msg);
        userBirthdayMsg = (TextView) findViewById(R.id.user_birthday_msg);
        userAddressMsg = (TextView) findViewById(R.id.user_address_msg);
        userHeightMsg = (TextView) findViewById(R.id.user_height_msg);
        userWeightMsg = (TextView) findViewById(R.id.user_weight_msg);
        userAllergyMsg = (TextView) findViewById(R.id.user_allergy_msg);
        userSleepQualityMsg = (TextView) findViewById(R.id.user_sleep_quality_msg);
        userPaceMakerMsg = (TextView) findViewById(R.id.user_pace_maker_msg);

        nameAsteriskImg = (TextView) findViewById(R.id.name_asterisk_img);
        sexAsteriskImg = (TextView) findViewById(R.id.sex_asterisk_img);
        birthdayAsteriskImg = (TextView) findViewById(R.id.birthday_asterisk_img);
        addressAsteriskImg = (TextView) findViewById(R.id.address_asterisk_img);
        heightAsteriskImg = (TextView) findViewById(R.id.height_asterisk_img);
        weightAsteriskImg = (TextView) findViewById(R.id.weight_asterisk_img);
        lifeAsteriskImg = (TextView) findViewById(R.id.life_asterisk_img);
        allergyAsteriskImg = (TextView) findViewById(R.id.allergy_asterisk_img);
        paceAsteriskImg = (TextView) findViewById(R.id.pace_asterisk_img);

        fl_emergency_number = (FrameLayout) findViewById(R.id.fl_emergency_number);
        tv_emergency_number = (TextView) findViewById(R.id.tv_emergency_number);
        star_emergency = (TextView) findViewById(R.id.star_emergency);

        save = (TextView) findViewById(R.id.save);
        tvLogOff = findViewById(R.id.tvLogOff);

        cancelBtn.setOnClickListener(this);
        useHeadLayout.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        userSexLayout.setOnClickListener(this);
        userBirthdayLayout.setOnClickListener(this);
        userAddressLayout.setOnClickListener(this);
        userHeightLayout.setOnClickListener(this);
        userWeightLayout.setOnClickListener(this);
        userLifeStyleLayout.setOnClickListener(this);
        userAllergyLayout.setOnClickListener(this);
        userSleepQualityLayout.setOnClickListener(this);
        userPaceMakerLayout.setOnClickListener(this);
        save.setOnClickListener(this);
        fl_emergency_number.setOnClickListener(this);
        tvLogOff.setOnClickListener(this);
        init();

    }

    /**
     * Redraws the pacemaker label from updatePaceMaker on each return to the foreground, so the
     * label follows the field after dialogs or child screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume-------");
        if (updatePaceMaker) {
            userPaceMakerMsg.setText(getString(R.string.already_worn));
        } else {
            userPaceMakerMsg.setText(getString(R.string.not_worn));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets up the mode-dependent views first, then copies the intent's UserModel into both the
     * labels and the pending fields, so a later updateAccount starts from the stored profile.
     */
    private void init() {
        userInfoSetting = new UserInfoSetting();
        Intent intent = getIntent();
        userFlag = intent.getStringExtra("userFlag");
        // Viewing mode hides every required marker and the save button, because edits in this mode
        // are sent as they happen; only here is log-off visible.
        if ("1".equals(userFlag)) {
            nameAsteriskImg.setVisibility(View.GONE);
            sexAsteriskImg.setVisibility(View.GONE);
            birthdayAsteriskImg.setVisibility(View.GONE);
            addressAsteriskImg.setVisibility(View.GONE);
            heightAsteriskImg.setVisibility(View.GONE);
            weightAsteriskImg.setVisibility(View.GONE);
            lifeAsteriskImg.setVisibility(View.GONE);
            allergyAsteriskImg.setVisibility(View.GONE);
            paceAsteriskImg.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            star_emergency.setVisibility(View.GONE);
            tvLogOff.setVisibility(View.VISIBLE);

        } else {
            tvLogOff.setVisibility(View.GONE);
            nameAsteriskImg.setVisibility(View.VISIBLE);
            sexAsteriskImg.setVisibility(View.GONE);
            birthdayAsteriskImg.setVisibility(View.GONE);
            addressAsteriskImg.setVisibility(View.GONE);
            heightAsteriskImg.setVisibility(View.GONE);
            weightAsteriskImg.setVisibility(View.GONE);
            lifeAsteriskImg.setVisibility(View.GONE);
            allergyAsteriskImg.setVisibility(View.GONE);
            paceAsteriskImg.setVisibility(View.GONE);
            star_emergency.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            userSexMsg.setText(getString(R.string.female));
            userHeightMsg.setText(getString(R.string.female_height));
            userWeightMsg.setText(getString(R.string.female_weight));
            updateAllergy = "allergy-none";
            userAllergyMsg.setText(getString(R.string.allergy_none));
        }
        // Without a model the method stops here. The mode views above are already set, labels keep
        // their defaults, and the string update* fields stay null.
        userModel = (UserModel) intent.getSerializableExtra("userModel");
        if (userModel == null) {
            Log.e(TAG, "UserModel  is null");
            return;
        }


        //userHeadImg 获取网络上存放的头像图片
        setHeadImg(userModel.imagepath);

        // Each field is copied only when present, so a missing value leaves the default label text
        // from the mode setup in place.
        if (!TextUtils.isEmpty(userModel.fullName)) {
            userNameMsg.setText(userModel.fullName);
            updateName = userModel.fullName;
        }

        // Only 1 and 2 change the label. Any other number is still kept in updateSex but shows
        // whatever label text was there.
        if (userModel.gender != null) {
            if (userModel.gender == 1) {
                userSexMsg.setText(getString(R.string.male));
            } else if (userModel.gender == 2) {
                userSexMsg.setText(getString(R.string.female));
            }
            updateSex = userModel.gender;
        }

        if (!TextUtils.isEmpty(userModel.dateOfBirth)) {
            userBirthdayMsg.setText(userModel.dateOfBirth);
            updateBirthDay = userModel.dateOfBirth;
        }

        // The phone is taken only when a contact name exists, so a phone with no name is not
        // loaded.
        if (!TextUtils.isEmpty(userModel.emergencyContacts)) {
            tv_emergency_number.setText(userModel.emergencyContacts);
            emergencyName = userModel.emergencyContacts;
            emergencyNumber = userModel.emergencyContactsPhone;
        }

        // Province and city must both be present. Example with equal province and city, "A"/"A"
        // and address "Z", gives "A Z". With "P", "C", "Z" it gives "P C Z". If the city already
        // contains the province text, the province is dropped and the result starts with a space,
        // for example " PC Z". If the city contains a space, the address part is left out.
        if (!TextUtils.isEmpty(userModel.province) && !TextUtils.isEmpty(userModel.city)) {
            updateProvice = userModel.province;
            updateCity = userModel.city;
            updateAddress = userModel.address;
            StringBuilder displayAddress = new StringBuilder();
            if (updateProvice.equals(updateCity)) {
                if (!TextUtils.isEmpty(updateCity)) {
                    displayAddress.append(updateCity);
                }
                if (!TextUtils.isEmpty(updateAddress)) {
                    displayAddress.append(" ");
                    displayAddress.append(updateAddress);
                }
            } else {
                if (!TextUtils.isEmpty(updateProvice) && !updateCity.contains(updateProvice)) {
                    displayAddress.append(updateProvice);
                }
                if (!TextUtils.isEmpty(updateCity)) {
                    displayAddress.append(" ");
                    displayAddress.append(updateCity);
                }
                if (!TextUtils.isEmpty(updateAddress) && !updateCity.contains(" ")) {
                    displayAddress.append(" ");
                    displayAddress.append(updateAddress);
                }
            }
            userAddressMsg.setText(displayAddress.toString());
        }

        // A stored height or weight replaces the default text with the plain number, which
        // updateAccount later parses back.
        if (userModel.height != null) {
            userHeightMsg.setText(String.valueOf(userModel.height));
            updateHeight = userModel.height;
        }

        if (userModel.weight != null) {
            userWeightMsg.setText(String.valueOf(userModel.weight));
            updateWeight = userModel.weight;
        }

        if (!TextUtils.isEmpty(userModel.allergy)) {
            userAllergyMsg.setText(userModel.allergy);
            updateAllergy = userModel.allergy;
        }

        // Null means not worn; the label is set here as well as in onResume.
        updatePaceMaker = userModel.isPaceMaker != null ? userModel.isPaceMaker : false;
        if (updatePaceMaker) {
            userPaceMakerMsg.setText(getString(R.string.already_worn));
        } else {
            userPaceMakerMsg.setText(getString(R.string.not_worn));
        }

        // Smoke and drink are not displayed. updateSport keeps the stored sport, but this value is
        // not the one updateAccount sends.
        updateSmoke = userModel.smoke != null ? userModel.smoke : false;
        updateDrink = userModel.drink != null ? userModel.drink : false;
        updateSport = userModel.sport;
    }

    /**
     * A null path shows the bundled default head image. Otherwise the server path is joined to the
     * fixed base address and loaded with rounded corners (radius 120), cached in memory and on
     * disk, with the default shown while loading, for an empty Uri and on failure.
     */
    private void setHeadImg(String path) {
        if (path != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img) // resource or drawable
                    .showImageForEmptyUri(R.mipmap.default_head_img) // resource or drawable
                    .showImageOnFail(R.mipmap.default_head_img) // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();

            ImageLoader.getInstance().displayImage("https://ecg.exampleco.example" + path, userHeadImg, options);

        } else {
            userHeadImg.setImageResource(R.mipmap.default_head_img);
        }
    }

    /**
     * Builds a fresh UserModel for a full save. Name, sex, birthday, height, weight and pacemaker
     * are read back from the labels; the other fields come from the pending update* values. The
     * account id comes from stored device data, not from the intent model.
     */
    private void updateAccount() {
        Log.d(TAG, "保存 accountid--" + DeviceUtils.getAccountId(this));
        UserService userService = new UserService(this);
        UserModel userModel = new UserModel();
        userModel.id = Long.valueOf(DeviceUtils.getAccountId(this));
        updateName = userNameMsg.getText().toString();
        // Any sex label other than the female string counts as male (1), including an unset label.
        if (getString(R.string.female).equals(userSexMsg.getText().toString())) {
            updateSex = 2;
        } else {
            updateSex = 1;
        }
        updateBirthDay = userBirthdayMsg.getText().toString();
        // The label text must be an integer string. init and the height screen supply digits, and
        // the mode defaults come from the height and weight string resources, so those must be
        // numeric too.
        if (!TextUtils.isEmpty(userHeightMsg.getText().toString())) {
            updateHeight = Integer.valueOf(userHeightMsg.getText().toString());
        }

        if (!TextUtils.isEmpty(userWeightMsg.getText().toString())) {
            updateWeight = Integer.valueOf(userWeightMsg.getText().toString());
        }

        // If the label matches neither string, the previous updatePaceMaker value is kept.
        String changeWorn = userPaceMakerMsg.getText().toString();
        if (getString(R.string.not_worn).equals(changeWorn)) {
            updatePaceMaker = false;
        } else if (getString(R.string.already_worn).equals(changeWorn)) {
            updatePaceMaker = true;
        }

        userModel.fullName = updateName;
        userModel.gender = updateSex;
        userModel.dateOfBirth = updateBirthDay;
        // Country is always sent as a fixed value; it is not editable on this screen.
        userModel.country = "中国";
        userModel.province = updateProvice;
        userModel.city = updateCity;
        userModel.address = updateAddress;
        userModel.height = updateHeight;
        userModel.weight = updateWeight;
        userModel.smoke = updateSmoke;
        userModel.drink = updateDrink;
        userModel.sport = updateSportKey;
        userModel.allergy = updateAllergy;
        userModel.isPaceMaker = updatePaceMaker;


        userModel.emergencyContacts = emergencyName;
        userModel.emergencyContactsPhone = emergencyNumber;


        // Both outcomes finish this screen. In mode "2", a failure marks the user state false and
        // opens login, while a success marks it true and opens the main screen.
        userService.updateUserInfo(userModel, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.logEvent(UserMessageActivity.class, null, "updateUserInfo", "fail because of:" + errorMessage);
                Log.d(TAG, "保存信息失败");
                ToastUtils.showToast(UserMessageActivity.this, errorMessage);
                if ("2".equals(userFlag)) {
                    DeviceUtils.setUserState(UserMessageActivity.this, false);
                    Intent intent = new Intent(UserMessageActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "保存信息成功");
                if ("2".equals(userFlag)) {
                    DeviceUtils.setUserState(UserMessageActivity.this, true);
                    Intent intent = new Intent(UserMessageActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * Pushes an address change right away (mode "1"). On success only province and city are copied
     * into the application model, not the street part. On failure the label keeps the new text and
     * a toast is shown.
     */
    private void updateAddress(String province, String city, String address) {
        UserService userService = new UserService(this);
        userService.updateAddress(province, city, address, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.logEvent(UserMessageActivity.class, null, "updateAddress", "fail because of:" + errorMessage);
                ToastUtils.showToast(UserMessageActivity.this, errorMessage + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                BaseApplication.getInstance().getUserModel().province = province;
                BaseApplication.getInstance().getUserModel().city = city;
            }
        });
    }

    /**
     * Pushes a birthday change right away. The success path stores the updateBirthDay field rather
     * than the argument; both hold the same value when called from itemsBirthOnClick.
     */
    private void updateBirth(String birth) {
        UserService userService = new UserService(this);
        userService.updateBirth(birth, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.logEvent(UserMessageActivity.class, null, "updateBirth", "fail because of:" + errorMessage);
                ToastUtils.showToast(UserMessageActivity.this, errorMessage + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                menuBirthWindow.dismiss();
                BaseApplication.getInstance().getUserModel().dateOfBirth = updateBirthDay;
            }
        });
    }

    /**
     * Sends the pacemaker state in any mode. On success it updates the application model and the
     * device-stored flag and dismisses the pace dialog, which the confirm button has already
     * dismissed.
     */
    private void updatePace(final boolean state) {
        UserService userService = new UserService(this);
        userService.updatePace(state, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {
                Log.d(TAG, "Update pace state fail ,state=" + state);
                LogUtil.logEvent(UserMessageActivity.class, null, "updatePace", "fail because of:" + errorMessage);
                ToastUtils.showToast(UserMessageActivity.this, errorMessage + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "Update pace state success ,state=" + state);
                BaseApplication.getInstance().getUserModel().isPaceMaker = state;
                DeviceUtils.setPace(UserMessageActivity.this, state);
                paceMakerDialog.dismiss();
            }
        });
    }


    /**
     * Opens any app able to pick an image; the picked Uri comes back in the GALLERY case, which
     * hands it on to the crop step.
     */
    private void choseHeadImageFromGallery() {

        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setType("image/*");
        openAlbumIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(openAlbumIntent, GALLERY);
    }

    /**
     * Does nothing if external storage is not mounted. Otherwise it makes sure the head directory
     * exists and asks the camera to write straight to cameraPath.
     */
    private void choseHeadImageFromCameraCapture() {
        if (ImageFileUtil.isExternalStorageMounted()) {
            ImageFileUtil.createHeadDirectory();
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri uriForFile = getUriForFile(this, new File(cameraPath));
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            startActivityForResult(openCameraIntent, CAMERA);
        }
    }

    /**
     * Null arguments throw immediately. On API 24 and above it returns a content Uri through the
     * app's FileProvider authority; below that it returns a plain file Uri.
     */
    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        //7.0 以上需要通过FileProvider获取content类型的Uri
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context.getApplicationContext(),
                BaseApplication.getInstance().FILE_PROVIDER, file)
                : Uri.fromFile(file);
    }

    /**
     * Starts the system crop action. The read and write grants let the crop app open a content
     * Uri. With return-data false, the crop result is written to imageCropUri instead of coming
     * back as a bitmap, and the RESULT case then decodes it from headCropPath.
     */
    public void cropRawPhoto(Uri imgUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.setDataAndType(imgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        intent.putExtra("return-data", false);
        Log.d(TAG, "RESULT==========");
        startActivityForResult(intent, RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        // Every request except REQUEST_SDCARD_CODE returns here on cancel, including the photo
        // steps, so a cancelled crop leaves the old head image in place. The settings screen
        // always reports a cancelled result.
        if (resultCode == RESULT_CANCELED && requestCode != REQUEST_SDCARD_CODE) {
            Log.d(TAG, "RESULT_CANCELED==========");
            return;
        }
        switch (requestCode) {
            case RESULT:
                // The crop output is read back from disk; a missing or undecodable file gives null
                // and nothing is uploaded.
                bitmap = ImageFileUtil.decodeBitmapFile(headCropPath);
                if (bitmap != null) {
                    updatePhoto(bitmap);
                }
                break;

            case GALLERY:
                // On API 24 and above, the picked content Uri is turned into a file path and
                // wrapped again through the FileProvider. A file outside the provider's configured
                // paths throws IllegalArgumentException, which is logged, and no crop is started.
                // Older versions pass the picked Uri straight on.
                if (data == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(UriUtils.getPathFromUri(this.getApplicationContext(), data.getData()));
                    /**7.0 以上，通过FileProvider创建一个content类型的Uri*/
                    Uri contentUri = null;
                    try {
                        contentUri = FileProvider.getUriForFile(this.getApplicationContext(),
                                BaseApplication.getInstance().FILE_PROVIDER,
                                file);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (contentUri != null) {
                        cropRawPhoto(contentUri);
                    }
                } else {
                    cropRawPhoto(data.getData());
                }

                break;

            case CAMERA:
                // The camera shot is always wrapped as a content Uri here, whatever the API level,
                // before cropping.
                Uri contentUri = FileProvider.getUriForFile(this.getApplicationContext(),
                        BaseApplication.getInstance().FILE_PROVIDER,
                        new File(cameraPath));
                cropRawPhoto(contentUri);
                break;

            case RESULT_NAME:
                // Field screens are applied only on RESULT_OK. Other non-cancel codes pass through
                // unchanged.
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("user_name");
                    updateName = name;
                    userNameMsg.setText(name);
                    BaseApplication.getInstance().getUserModel().fullName = updateName;
                }
                break;

            case RESULT_SEX:
                if (resultCode == RESULT_OK) {
                    // A missing extra defaults to male (1). Default height and weight texts for
                    // the chosen sex replace the labels only when the model is null or lacks
                    // either value, so stored measurements are kept.
                    int sex = data.getIntExtra("sex", 1);
                    updateSex = sex;
                    if (sex == 1) {
                        userSexMsg.setText(getString(R.string.male));
                        if (userModel == null || userModel.weight == null || userModel.height == null) {
                            userWeightMsg.setText(getString(R.string.male_weight));
                            userHeightMsg.setText(getString(R.string.male_height));
                        }
                        BaseApplication.getInstance().getUserModel().gender = 1;
                    } else if (sex == 2) {
                        userSexMsg.setText(getString(R.string.female));
                        BaseApplication.getInstance().getUserModel().gender = 2;
                        if (userModel == null || userModel.weight == null || userModel.height == null) {
                            userWeightMsg.setText(getString(R.string.female_weight));
                            userHeightMsg.setText(getString(R.string.female_height));
                        }
                    }
                }
                break;

            case RESULT_HEIGHT:
                if (resultCode == RESULT_OK) {
                    // The screen returns the height as a string, which is parsed, shown and stored
                    // in the application model.
                    String height = data.getStringExtra("user_height");
                    updateHeight = Integer.valueOf(height);
                    userHeightMsg.setText(String.valueOf(updateHeight));
                    BaseApplication.getInstance().getUserModel().height = updateHeight;
                }
                break;

            case RESULT_WEIGHT:
                if (resultCode == RESULT_OK) {
                    String weight = data.getStringExtra("user_weight");
                    updateWeight = Integer.valueOf(weight);
                    userWeightMsg.setText(String.valueOf(updateWeight));
                    BaseApplication.getInstance().getUserModel().weight = updateWeight;
                }
                break;

            case RESULT_LIFE_STYLE:
                // Life style has no label here. The sport key is kept for updateAccount, while the
                // display sport goes into the application model.
                if (resultCode == RESULT_OK) {
                    updateSmoke = data.getBooleanExtra("smoke", false);
                    updateDrink = data.getBooleanExtra("drink", false);
                    updateSport = data.getStringExtra("sport");
                    updateSportKey = data.getStringExtra("sport_key");
                    BaseApplication.getInstance().getUserModel().smoke = updateSmoke;
                    BaseApplication.getInstance().getUserModel().drink = updateDrink;
                    BaseApplication.getInstance().getUserModel().sport = updateSport;
                }
                break;

            case RESULT_ALLERGY:
                // The key is what updateAccount sends and the text is what is shown. Each is
                // applied only when non-empty, so an empty key keeps the previous or default
                // "allergy-none".
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    String key = data.getStringExtra("result_key");
                    if (!TextUtils.isEmpty(key)) {
                        updateAllergy = key;
                    }
                    if (!TextUtils.isEmpty(result)) {
                        userAllergyMsg.setText(result);
                        BaseApplication.getInstance().getUserModel().allergy = result;
                    }
                }
                break;

            case RESULT_EMERGENCY_CONTACT://紧急联系人

                // This case reads the extras whenever the result was not cancelled, without a
                // RESULT_OK check, then updates both the pending fields and the application model.
                String Name = data.getStringExtra("Name");
                String Number = data.getStringExtra("Number");
                emergencyName = Name;
                emergencyNumber = Number;
                BaseApplication.getInstance().getUserModel().emergencyContacts = emergencyName;
                BaseApplication.getInstance().getUserModel().emergencyContactsPhone = emergencyNumber;
                tv_emergency_number.setText(Name);
                break;
            case REQUEST_SDCARD_CODE:
                //存储权限判断申请
                createDir();
                requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
                break;


            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_msg_cancel_btn:
                finish();
                break;

            case R.id.save:
                // The name is the only field save requires; an empty label stops the save with a
                // toast.
                if (TextUtils.isEmpty(userNameMsg.getText().toString())) {
                    ToastUtils.showToast(UserMessageActivity.this, getString(R.string.enter_name));
                    return;
                }
                updateAccount();
                break;
            //注销账户
            case R.id.tvLogOff:
                createLogOffDialog();
                break;

            //头像
            case R.id.user_head_layout:
                // When storage and camera access are already held, the head image flow continues
                // through requestPermission with code 3; permissionSuccess below opens the photo
                // source dialog for that code. Otherwise a consent dialog comes first.
                if (isHasSdCardPermission() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
                } else {
                    CommonDialog confirmDialog = new CommonDialog(this, "提示", "为了使用修改头像功能我们将申请开启存储和相机权限", "同意", "拒绝");
                    confirmDialog.show();
                    confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
                        // On API 30 and above, app directories need all-files manager access,
                        // granted on a settings screen that returns under REQUEST_SDCARD_CODE. On
                        // API 23 to 29, read and write are requested at runtime and answered in
                        // onRequestPermissionsResult. Below 23 permissions are granted at install,
                        // so the flow goes straight on.
                        @Override
                        @RequiresApi(api = 30)
                        public void doConfirm() {
                            /*两个条件：1.兼容6.0（主要是运行时权限）2.手机版本大于安卓6.0*/
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//在安卓11及以上版本，访问应用目录需要该权限
                                    if (Environment.isExternalStorageManager()) {
                                        createDir();
                                        requestPermission(new String[]{Manifest.permission.CAMERA}, 3);

                                    } else {
                                        //申请所有文件管理权限
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                        startActivityForResult(intent, REQUEST_SDCARD_CODE);
                                    }
                                } else {
                                    if (ContextCompat.checkSelfPermission(UserMessageActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(UserMessageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(UserMessageActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SDCARD_CODE);
                                    } else {
                                        createDir();
                                        requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
                                    }
                                }
                            } else {
                                createDir();
                                requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
                            }
                            // The consent dialog closes after whichever branch ran; any prompt or
                            // settings screen has already been started.
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                        }

                        @Override
                        public void doCancel() {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            ;
                        }
                    });
                }
                break;
            //用户名
            case R.id.user_name_layout:
                // The current name and the mode go to the name screen; the answer arrives as
                // "user_name" under RESULT_NAME.
                Intent userNameactivity = new Intent(this, UserNameActivity.class);
                userNameactivity.putExtra("name", userNameMsg.getText().toString());
                userNameactivity.putExtra("userFlag", userFlag);
                this.startActivityForResult(userNameactivity, RESULT_NAME);
                break;
            //性别
            case R.id.user_sex_layout:
                Intent userSexActivity = new Intent(this, UserSexActivity.class);
                userSexActivity.putExtra("user_sex", userSexMsg.getText().toString());
                userSexActivity.putExtra("userFlag", userFlag);
                this.startActivityForResult(userSexActivity, RESULT_SEX);
                break;
            //出身年月日
            case R.id.user_birthday_layout:
                createBirthDialog();
                break;
            //地址
            case R.id.user_address_layout:
                chooseAddress();
                break;
            //使用者身高
            case R.id.user_height_layout:
                Intent userHeightActivity = new Intent(this, UserHeightActivity.class);
                userHeightActivity.putExtra("height", userHeightMsg.getText().toString());
                userHeightActivity.putExtra("userFlag", userFlag);
                this.startActivityForResult(userHeightActivity, RESULT_HEIGHT);
                break;
            //使用者体重
            case R.id.user_weight_layout:
                Intent userWeightActivity = new Intent(this, UserWeightActivity.class);
                userWeightActivity.putExtra("weight", userWeightMsg.getText().toString());
                userWeightActivity.putExtra("userFlag", userFlag);
                this.startActivityForResult(userWeightActivity, RESULT_WEIGHT);
                break;
            //生活方式
            case R.id.user_life_style_layout:
                Intent userLifeStyle = new Intent(this, UserLifeStyleActivity.class);
                // Reads the current lifestyle from the application model and also replaces
                // this.userModel, which later changes what the RESULT_SEX default check looks at.
                userModel = BaseApplication.getInstance().getUserModel();
                if (userModel != null) {
                    userLifeStyle.putExtra("smoke", userModel.smoke);
                    userLifeStyle.putExtra("drink", userModel.drink);
                    userLifeStyle.putExtra("sport", userModel.sport);
                }
                userLifeStyle.putExtra("userFlag", userFlag);
                this.startActivityForResult(userLifeStyle, RESULT_LIFE_STYLE);
                break;
            //紧急联系人
            case R.id.fl_emergency_number:
                Intent emergencyContact = new Intent(this, EmergencyContactActivity.class);
                // Name and number may be null when no contact is stored yet.
                emergencyContact.putExtra("Name", emergencyName);
                emergencyContact.putExtra("Number", emergencyNumber);
                emergencyContact.putExtra("userFlag", userFlag);
                this.startActivityForResult(emergencyContact, RESULT_EMERGENCY_CONTACT);
                break;
            //过敏
            case R.id.user_allergy_layout:
                Intent userAllergyActivity = new Intent(this, AllergyActivity.class);
                userAllergyActivity.putExtra("allergy", userAllergyMsg.getText().toString());
                userAllergyActivity.putExtra("userFlag", userFlag);
                this.startActivityForResult(userAllergyActivity, RESULT_ALLERGY);
                break;
            //平均睡眠质量
            case R.id.user_sleep_quality_layout:
                // The sleep quality row has no action.
                break;
            //起搏器
            case R.id.user_pace_maker_layout:
                createPaceDialog();

                break;
            default:
                break;
        }
    }

    /**
     * Both buttons dismiss the window, which fires its dismiss listener and restores the dimmed
     * background. Confirm shows the picked date; in mode "1" it is sent at once, otherwise it
     * waits for updateAccount.
     */
    private OnClickListener itemsBirthOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            menuBirthWindow.dismiss();
            switch (v.getId()) {
                case R.id.txt_sure:
                    updateBirthDay = menuBirthWindow.getBirthDay();
                    Log.e("///////", "生日 " + updateBirthDay);
                    userBirthdayMsg.setText(updateBirthDay);
                    if ("1".equals(userFlag)) {
                        updateBirth(updateBirthDay);
                    }
                    break;

                case R.id.txt_back:
                    menuBirthWindow.dismiss();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Current pace dialog, rebuilt by createPaceDialog and dismissed by updatePace on success.
     */
    PaceMakerDialog paceMakerDialog;

    /**
     * Marks the current choice, then each option tap updates the mark, updatePaceMaker and the
     * label at once, before confirm. Cancel only closes the dialog, so the last tapped option
     * stays in the field and the label. Confirm sends the value regardless of mode.
     */
    private void createPaceDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.pace_maker_layout, null);
        final TextView tv_no_pace = view.findViewById(R.id.tv_no_pace);//未佩戴起搏器
        final TextView tv_has_pace = view.findViewById(R.id.tv_has_pace);//佩戴起搏器
        TextView bt_cancel = view.findViewById(R.id.bt_cancel);
        TextView bt_confirm = view.findViewById(R.id.bt_confirm);
        paceMakerDialog = new PaceMakerDialog(this, view);
        if (updatePaceMaker) {
            tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
            tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
        } else {
            tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
            tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
        }


        tv_no_pace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
                tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
                updatePaceMaker = false;
                userPaceMakerMsg.setText(getString(R.string.not_worn));
            }
        });
        tv_has_pace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_no_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_false_img), null, null, null);
                tv_has_pace.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.select_true_img), null, null, null);
                updatePaceMaker = true;
                userPaceMakerMsg.setText(getString(R.string.already_worn));
            }
        });
        bt_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paceMakerDialog.dismiss();
            }
        });
        bt_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePace(updatePaceMaker);
                paceMakerDialog.dismiss();
            }
        });
        paceMakerDialog.show();

    }

    /**
     * onSelected receives province, city and district in that order; the district is kept as
     * updateAddress. Equal province and city show two parts, for example "北京市 朝阳区", otherwise all
     * three. In mode "1" the change is sent at once.
     */
    private void chooseAddress() {
        // 省市区选择器，默认选中北京市朝阳区
        CityPicker pickerView = new CityPicker.Builder(this)
                .textSize(15)
                .titleTextColor("#000000")
                .backgroundPop(0x70000000)
                .province("北京市")
                .city("北京市")
                .district("朝阳区")
                .textColor(Color.parseColor("#000000"))
                .provinceCyclic(true)
                .cityCyclic(false)
                .districtCyclic(false)
                .visibleItemsCount(5)
                .itemPadding(18)
                .confirTextColor("#333333")
                .cancelTextColor("#333333")
                .build();
        pickerView.show();
        pickerView.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
            @Override
            public void onSelected(String... citySelected) {
                updateProvice = citySelected[0];
                updateCity = citySelected[1];
                updateAddress = citySelected[2];
                if (updateProvice.equals(updateCity)) {
                    userAddressMsg.setText(updateCity + " " + updateAddress);
                } else {
                    userAddressMsg.setText(updateProvice + " " + updateCity + " " + updateAddress);
                }
                if ("1".equals(userFlag)) {
                    updateAddress(updateProvice, updateCity, updateAddress);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The dialog is created once but gets a fresh listener on every show. Confirm closes it and
     * opens the password dialog; decline does nothing.
     */
    private void createLogOffDialog() {
        if (mLogOffDialog == null) {
            mLogOffDialog = new LogOffDialog(this);
        }
        mLogOffDialog.setClicklistener(new LogOffDialog.ClickListenerInterface() {
            @Override
            public void logOffTrue() {
                createInputPWDialog();
                mLogOffDialog.dismiss();
            }

            @Override
            public void logOffFalse() {

            }
        });
        mLogOffDialog.show();
    }

    /**
     * The typed password is checked by logging in again with the saved account. Only after that
     * succeeds is the log-off call made with the stored account id. On full success the token is
     * cleared, the login flag is reset, the login screen is opened, the application exits and this
     * screen finishes. Any failure shows a toast and leaves the password dialog open.
     */
    private void createInputPWDialog() {
        mInputPWDialog = new InputPWDialog(this);
        mInputPWDialog.setClicklistener(new InputPWDialog.ClickListenerInterface() {
            @Override
            public void onTrue(String text) {
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showToastMessage(UserMessageActivity.this, "请输入登录密码");
                } else {
                    String username = DeviceUtils.getSavedAccount();
                    LoginService loginService = new LoginService(UserMessageActivity.this);
                    loginService.login(username, text, new ResultCallback<AsynClient.HttpResponse>() {
                        @Override
                        public void onFailure(String message, Throwable e) {
                            e.printStackTrace();
                            ToastUtils.showToast(UserMessageActivity.this, message);
                            LoadingDialog.hideLoadingDialog();
                        }

                        @Override
                        public void onSuccess(AsynClient.HttpResponse response) {
                            LoadingDialog.hideLoadingDialog();
                            ToastUtils.showToast(UserMessageActivity.this, "成功");
                            String accountIDString = DeviceUtils.getAccountId(UserMessageActivity.this);
                            loginService.logOff(accountIDString, new ResultCallback<AsynClient.HttpResponse>() {
                                @Override
                                public void onFailure(String message, Throwable e) {
                                    e.printStackTrace();
                                    ToastUtils.showToast(UserMessageActivity.this, message);
                                    LoadingDialog.hideLoadingDialog();
                                }

                                @Override
                                public void onSuccess(AsynClient.HttpResponse response) {
                                    ToastUtils.showToast(UserMessageActivity.this, "已成功注销账户");
                                    DeviceUtils.setToken(UserMessageActivity.this, "");
                                    DeviceUtils.setHasLogin(false, UserMessageActivity.this);
                                    Intent intent = new Intent(UserMessageActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    mInputPWDialog.dismiss();
                                    BaseApplication.getInstance().exit();
                                    finish();
                                }
                            });
                        }

                    });
                }
            }

            @Override
            public void onFalse() {
            }

        });

        mInputPWDialog.show();
    }

    /**
     * A new picker window starts at the pending birthday and sits at the bottom of the root
     * layout. The activity window is dimmed to alpha 0.7 while it is shown, and its dismiss
     * listener restores 1.0.
     */
    private void createBirthDialog() {
        menuBirthWindow = new BirthDayPoPuWindow(this, itemsBirthOnClick, updateBirthDay);
        // 显示窗口
        menuBirthWindow.showAtLocation((View) findViewById(R.id.user_msg_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        //设置背景透明度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        menuBirthWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);

            }
        });
    }

    /**
     * 头像上传
     */
    private void updatePhoto(Bitmap bm) {
        // Stops with a toast before any loading dialog when there is no network.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(UserMessageActivity.this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        LoadingDialog.createLoadingDialog(UserMessageActivity.this, getString(R.string.updating_head_photo));
        byte[] bytes = userInfoSetting.bitmapToBytes(bm);
        // The upload response body is cast to a String and used as the new image path. On success
        // the path goes into the application model and is displayed, then a follow-up update sends
        // a model holding only that path. The loading dialog closes without waiting for the
        // follow-up, whose failure is only logged.
        userService.uploadImage(bytes, new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errorMessage, Throwable e) {
                LogUtil.logEvent(UserMessageActivity.class, null, "updatePhoto", "fail because of:" + errorMessage);
                LoadingDialog.hideLoadingDialog();
                ToastUtils.showToast(UserMessageActivity.this, errorMessage + "," + "头像上传失败");
                Log.d(TAG, "头像上传失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "头像上传成功");
                imagePath = (String) response.body;
                Log.d(TAG, "imagePath*==========" + imagePath);
                BaseApplication.getInstance().mUserModel.imagepath = imagePath;
                setHeadImg(imagePath);
                UserModel userModel = new UserModel();
                userModel.imagepath = imagePath;
                userService.updateUserInfo(userModel, new ResultCallback<AsynClient.HttpResponse>() {
                    @Override
                    public void onFailure(String errorMessage, Throwable e) {
                        LogUtil.logEvent(UserMessageActivity.class, null, "updateUserInfo", "fail because of:" + errorMessage);
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse response) {
                        Log.d(TAG, "修改用户信息成功" + "--" + imagePath);
                    }
                });

                LoadingDialog.hideLoadingDialog();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SDCARD_CODE) {
            //存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createDir();
                requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
            } else {
                ToastUtils.showToast(this, "存储权限获取失败");

            }
        }
    }

    @Override
    public void permissionSuccess(int code) {
        super.permissionSuccess(code);
        if (code == 3) {
            setHeadPortrait();
        }
    }

    /**
     * Builds a new bottom dialog on each call. The content view is set after show() because
     * AlertDialog installs its own layout when first shown. The width is stretched to the screen
     * width, and a touch outside cancels the dialog.
     */
    public void setHeadPortrait() {

        headPortraitDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        headPortraitDialog.show();
        Window window = headPortraitDialog.getWindow();
        window.setContentView(R.layout.dialog_set_head_portrait_layout);
        window.setGravity(Gravity.BOTTOM);
        Display d = window.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        p.width = d.getWidth();  //宽度设置为屏幕的宽度
        window.setAttributes(p);
        headPortraitDialog.setCanceledOnTouchOutside(true);
        window.findViewById(R.id.camera_txt).setOnClickListener(new HeadPortraitClickListener());
        window.findViewById(R.id.from_gallery_txt).setOnClickListener(new HeadPortraitClickListener());
        window.findViewById(R.id.cancel_txt).setOnClickListener(new HeadPortraitClickListener());
    }

    //获取头像对话框的Item点击事件
    class HeadPortraitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.camera_txt:

                    if (ImageFileUtil.isExternalStorageMounted()) {
                        ImageFileUtil.createHeadDirectory();
                        File cameraFile = new File(cameraPath);
                        imageUri = Uri.fromFile(cameraFile);//拍照后照片存储路径
                        File file = new File(headCropPath);
                        imageCropUri = Uri.fromFile(file);
                    }
                    choseHeadImageFromCameraCapture();
                    headPortraitDialog.dismiss();
                    break;

                case R.id.from_gallery_txt:
                    if (ImageFileUtil.isExternalStorageMounted()) {
                        ImageFileUtil.createHeadDirectory();
                        File file = new File(headCropPath);
                        imageCropUri = Uri.fromFile(file);
                    }
                    choseHeadImageFromGallery();
                    headPortraitDialog.dismiss();
                    break;

                case R.id.cancel_txt:
                    headPortraitDialog.dismiss();
                    break;
            }
        }
    }

}
