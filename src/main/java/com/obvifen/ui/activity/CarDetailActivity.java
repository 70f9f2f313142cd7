/*
 * Shows the details of one service card passed in the intent as the serializable "CardModel"
 * extra: its code, type, activation and expiry dates, and a QR code of the code. onCreate fills
 * these views, then getAuthList asks UserService for the users activated with the code. It parses
 * the JSON array body into ActivateUserModel items in list, then updates the count and MyAdapter
 * on the UI thread. MyAdapter draws each user with a rounded avatar loaded by ImageLoader, or a
 * default head image.
 */
package com.obvifen.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.zxing.WriterException;
import com.obvifen.R;
import com.obvifen.model.ActivateUserModel;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.QrCodeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class CarDetailActivity extends BaseActivity {
	private String TAG = getClass().getSimpleName();
	private TextView tv_title_name;
	private ImageView iv_left;
	private ImageView iv_right;
	private TextView tv_right;

	private TextView tv_code;
	private TextView tv_type;
	private TextView tv_activate_time;
	private TextView tv_expire_time;
	private ImageView iv_qrcode;
	private TextView tv_count;
	private RecyclerView rv_list;

	/**
	 * Shared by getAuthList, which refills it, and MyAdapter, which reads it. It starts empty, so
	 * getItemCount returns 0 before the response arrives.
	 */
	private List<ActivateUserModel> list=new ArrayList<>();
	private MyAdapter adapter;

	private LinearLayoutManager linearLayoutManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_detail);
		initTitleBar();

		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_activate_time = (TextView) findViewById(R.id.tv_activate_time);
		tv_expire_time = (TextView) findViewById(R.id.tv_expire_time);
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		tv_count = (TextView) findViewById(R.id.tv_count);
		rv_list = (RecyclerView) findViewById(R.id.rv_list);

        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_list.setLayoutManager(linearLayoutManager);
        rv_list.addItemDecoration(new ColorDividerDecoration(this,
                0, 1, getResources().getColor(R.color.gray_line2)));

        adapter = new MyAdapter();
		rv_list.setAdapter(adapter);
		// The caller must supply this extra; every following field is read from it.
		ServiceCardModel cardModel = (ServiceCardModel) getIntent().getSerializableExtra("CardModel");
		tv_code.setText(cardModel.authCode);

		tv_activate_time.setText(getString(R.string.share_activate_time, DateUtils.formatDate(cardModel.activateTime)));
		tv_expire_time.setText(getString(R.string.share_expire_time,DateUtils.formatDate(cardModel.expireTime)));
		// Types 1 to 5 map to card-type labels, so 3, for example, gives the traffic-card string;
		// any other number shows NAN.
		int typeInt = Integer.valueOf(cardModel.type);
		String typeStr=getString(R.string.share_type,
				typeInt==1?getString(R.string.type_time_limit):
						typeInt==2?getString(R.string.type_time_card):
								typeInt==3?getString(R.string.type_traffic_card):
			typeInt==4?getString(R.string.type_real):
					typeInt==5?getString(R.string.type_day_card):"NAN");
		tv_type.setText(typeStr);
		try {
			// The same dimension is used for both sides, so the QR image is square.
			int width = (int) getResources().getDimension(R.dimen.qrcode_detail_width);
			int height = (int) getResources().getDimension(R.dimen.qrcode_detail_width);
			Log.i(TAG,"Qrcode w="+width+",h="+height);
            // A WriterException from encoding is only printed, and the image view stays empty.
            Bitmap bitmap= QrCodeUtils.createQrCode(cardModel.authCode, width,height);
			Log.i(TAG,"Bitmap width="+bitmap.getWidth()+",height="+bitmap.getHeight());
            iv_qrcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        getAuthList(cardModel.authCode);
	}
	private void getAuthList(String code){
		UserService userService = new UserService(BaseApplication.getInstance());
		userService.getAuthList(code, new ResultCallback<AsynClient.HttpResponse>() {
			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				// The body is parsed as a JSON array, and Gson turns each element into one
				// ActivateUserModel.
				String data=response.body.toString();
				JsonParser parser=new JsonParser();
				JsonArray jsonArray = parser.parse(data).getAsJsonArray();
				Gson gson=new Gson();
				// Cleared before refilling so a repeated response does not duplicate rows.
				list.clear();
				for(JsonElement elem:jsonArray ){
					ActivateUserModel activateUserModel = gson.fromJson(elem, ActivateUserModel.class);
					list.add(activateUserModel);
				}
				// View changes go through runOnUiThread so they happen on the main thread
				// whichever thread delivers the callback.
				CarDetailActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_count.setText(getString(R.string.activate_count,list.size()));
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onFailure(String msg, Throwable e) {

			}
		});
	}
	private void initTitleBar(){
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		tv_title_name.setText(R.string.card_detail);
		iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_right.setVisibility(View.GONE);
	}
	/**
	 * Has a single view type; rows are bound from list by position.
	 */
	class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		@Override
		public int getItemCount() {
			return list.size();
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if(holder instanceof  MyHolder){
				MyHolder myHolder=(MyHolder)holder;
				ActivateUserModel model=list.get(position);
				myHolder.tv_name.setText(model.fullName);
				myHolder.tv_number.setText(model.phone);
				myHolder.tv_activate_time.setText(model.activeTime);
				myHolder.tv_state.setText(model.remark);

				// A non-empty path is appended to a fixed server base and loaded by ImageLoader.
				// An empty path sets the default head directly, which also replaces any image left
				// in a recycled holder.
				if(!TextUtils.isEmpty(model.imagepath)){
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.mipmap.default_head_img) //设置图片在下载期间显示的图片
							.showImageForEmptyUri(R.mipmap.default_head_img)//设置图片Uri为空或是错误的时候显示的图片
							.showImageOnFail(R.mipmap.default_head_img)  //设置图片加载/解码过程中错误时候显示的图片
							.cacheInMemory(true)//设置下载的图片是否缓存在内存中
							.cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
							.displayer(new RoundedBitmapDisplayer(120))//是否设置为圆角，弧度为多少
							.build();
					String imageUrl=model.imagepath;
					Log.e("imageUrl====",imageUrl);
					ImageLoader.getInstance().displayImage("https://server.example" + imageUrl,
							myHolder.iv_head,options);
				}else{
					myHolder.iv_head.setImageResource(R.mipmap.default_head_img);
				}
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// Inflated with the parent but not attached, so the RecyclerView's layout params apply
			// without adding the view twice.
			View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activate_user,parent,false);
			return new MyHolder(view);
		}

		/**
		 * Looks up the row's five child views once per inflated item, so binding skips the
		 * lookups.
		 */
		class MyHolder extends RecyclerView.ViewHolder{
			View view;
			TextView tv_name;
			ImageView iv_head;
			TextView tv_number;
			TextView tv_activate_time;
			TextView tv_state;

			public MyHolder(@NonNull View itemView) {
				super(itemView);
				this.view=itemView;
				iv_head = (ImageView) view.findViewById(R.id.iv_head);
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				tv_number = (TextView) view.findViewById(R.id.tv_number);
				tv_activate_time = (TextView) view.findViewById(R.id.tv_activate_time);
				tv_state = (TextView) view.findViewById(R.id.tv_state);
			}
		}
	}

}
