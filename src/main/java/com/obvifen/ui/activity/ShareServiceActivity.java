/*
 * Shows the user's authorization-code cards in a vertical list, each with its use limit, type,
 * dates, code text and a QR code image of the code. onCreate sets up the title bar, the
 * RecyclerView with a divider decoration and the inner adapter. Each onResume asks UserService for
 * the code list again. The success callback replaces the contents of the shared cards list and
 * tells the adapter to redraw, so the adapter always reads from that one list. Tapping a card
 * opens CarDetailActivity with that card's model.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.obvifen.model.ServiceCardModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.ColorDividerDecoration;
import com.obvifen.utils.DateUtils;
import com.obvifen.utils.QrCodeUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareServiceActivity extends BaseActivity {
    private String TAG = getClass().getSimpleName();

    /**
     * Backing list for the adapter. It is created empty in the constructor, so getItemCount
     * returns 0 until the first fetch succeeds, and each successful fetch clears and refills it.
     */
    private List<ServiceCardModel> cards;
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private RecyclerView rv_card;
    private LinearLayoutManager linearLayoutManager;
    private MyRecyclerViewHolder adapter;

    public ShareServiceActivity() {
        cards = new ArrayList<>();
    }

    /**
     * Fetches the card list and parses the response body as a JSON array, turning each element
     * into one ServiceCardModel through Gson. A failure only logs, leaving the current list and
     * display unchanged.
     */
    private void getServiceCards() {
        UserService userService = new UserService(BaseApplication.getInstance());
        userService.getUserAuthCodeList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String s, Throwable e) {
                Log.e(ShareServiceActivity.class.getSimpleName(), "getUserAuthCodeList fail " + e.getMessage());
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                Log.d(ShareServiceActivity.class.getSimpleName(), "getUserAuthCodeList success");
                String json = httpResponse.body.toString();
                JsonParser p = new JsonParser();
                JsonArray dataObject = p.parse(json).getAsJsonArray();
                Gson gson = new Gson();

                // Clearing before refilling keeps repeated onResume fetches from duplicating
                // cards. An empty array leaves the list empty, and the view then shows no rows.
                cards.clear();
                for (JsonElement e : dataObject) {
                    ServiceCardModel card = gson.fromJson(e, ServiceCardModel.class);
                    cards.add(card);
                }

                // The adapter holds no copy of the data, so without this call the RecyclerView
                // keeps showing the previous rows.
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.share_service);
        iv_left.setOnClickListener(view -> finish());
        // The right-hand icon is hidden, so the title bar shows only the back arrow and the title.
        iv_right.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_service);

        initTitleBar();
        rv_card = findViewById(R.id.rv_card);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        rv_card.setLayoutManager(linearLayoutManager);
        ColorDividerDecoration decoration = new ColorDividerDecoration(this, 0,
            (int) getResources().getDimension(R.dimen.report_list_item_mt), getResources().getColor(R.color.common_bg_color));
        rv_card.addItemDecoration(decoration);
        adapter = new MyRecyclerViewHolder();
        rv_card.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list each time the screen comes back
        // to the foreground, for example after returning from CarDetailActivity.
        getServiceCards();
    }

    /**
     * Adapter over the activity's cards field. Every row is inflated from item_card and wrapped in
     * a CardHolder.
     */
    private class MyRecyclerViewHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() { return cards.size(); }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder only ever returns CardHolder, so this check passes for every
            // holder this adapter creates.
            if(holder instanceof CardHolder) {
                ServiceCardModel card = cards.get(position);
                String user_limit = getString(R.string.share_use_limit, card.limitUserNum);
                String card_code = card.authCode;
                String expire_time = getString(R.string.share_expire_time, DateUtils.formatDate(card.expireTime));
                String act_time = getString(R.string.share_activate_time, DateUtils.formatDate(card.activateTime));

                CardHolder cardHolder = (CardHolder) holder;
                cardHolder.tv_use_limit.setText(user_limit);
                cardHolder.tv_code.setText(card_code);
                cardHolder.tv_expire_time.setText(expire_time);
                cardHolder.tv_activate_time.setText(act_time);

                String type;
                // card.type is a numeric string mapped to a label: for example "3" gives
                // type_traffic_card. Any value outside 1 to 5 shows the literal "NAN" inside the
                // share_type text.
                int cardTypeValue = Integer.valueOf(card.type);
                if(cardTypeValue == 1) {
                    type = getString(R.string.type_time_limit);
                } else if(cardTypeValue == 2) {
                    type = getString(R.string.type_time_card);
                } else if(cardTypeValue == 3) {
                    type = getString(R.string.type_traffic_card);
                } else if(cardTypeValue == 4) {
                    type = getString(R.string.type_real);
                } else if(cardTypeValue == 5) {
                    type = getString(R.string.type_day_card);
                } else {
                    type = "NAN";
                }

                String shareType = getString(R.string.share_type, type);
                cardHolder.tv_type.setText(shareType);

                // 跳转到详情
                cardHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ShareServiceActivity.this, CarDetailActivity.class);
                        // The model travels under the key "CardModel" as a Serializable.
                        intent.putExtra("CardModel", cards.get(position));
                        startActivity(intent);
                    }
                });

                // The QR bitmap is generated again on every bind from authCode, sized in pixels
                // from the qrcode_width dimension. If encoding throws WriterException, only the
                // stack trace is printed and the image view keeps the bitmap it already had.
                try {
                    int qrWidth = (int) getResources().getDimension(R.dimen.qrcode_width);
                    int qrHeight = (int) getResources().getDimension(R.dimen.qrcode_width);
                    Log.i(TAG, "Qrcode w=" + qrWidth + ",h=" + qrHeight);
                    Bitmap bitmap = QrCodeUtils.createQrCode(card.authCode, qrWidth, qrHeight);
                    Log.i(TAG, "Bitmap width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight());
                    cardHolder.iv_qrcode.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card,
                    parent, false);
            return new CardHolder(itemView);
        }

        /**
         * Caches the item_card child views once per inflated row, so binding does not search the
         * layout again.
         */
        class CardHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tv_use_limit;
            TextView tv_type;
            TextView tv_activate_time;
            TextView tv_expire_time;
            TextView tv_code;
            ImageView iv_qrcode;

            public CardHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                tv_use_limit = itemView.findViewById(R.id.tv_use_limit);
                tv_type = itemView.findViewById(R.id.tv_type);
                tv_activate_time = itemView.findViewById(R.id.tv_activate_time);
                tv_expire_time = itemView.findViewById(R.id.tv_expire_time);
                tv_code = itemView.findViewById(R.id.tv_code);
                iv_qrcode = itemView.findViewById(R.id.iv_qrcode);
            }
        }
    }
}
