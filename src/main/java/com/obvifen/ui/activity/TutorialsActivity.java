/*
 * Shows a list of tutorial titles fetched from the server and opens TutorialsVideoActivity with
 * the tapped item's redirectUrl as "videoUrl". onCreate sets up the title bar, finds the ListView
 * and starts the fetch. The adapter and click listener are attached only inside the success
 * callback, so the list stays empty until then and after a failure.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvifen.R;
import com.obvifen.model.Tutorials;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.UserService;

import java.lang.reflect.Type;
import java.util.List;

public class TutorialsActivity extends BaseActivity {
    private ListView tutorialsListview;

    /**
     * The response body is parsed as a JSON array of TutorialsItem through a TypeToken, because
     * Gson needs the full generic type to build a List of that class.
     */
    private void getTutorialsList() {
        final UserService userService = new UserService(this);
        userService.getTutoriialsList(new ResultCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse httpResponse) {
                String json = httpResponse.body.toString();
                Gson gson = new Gson();
                Type tutorialsListType = new TypeToken<List<Tutorials.TutorialsItem>>() {}.getType();
                List<Tutorials.TutorialsItem> tutorialsList = gson.fromJson(json, tutorialsListType);
                tutorialsList.size();
                // A new adapter is set on each successful fetch. It shows the list it was given at
                // construction rather than a field of the activity.
                tutorialsListview.setAdapter(new MyAdapter(TutorialsActivity.this, tutorialsList));
                tutorialsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(TutorialsActivity.this, TutorialsVideoActivity.class);
                        // The click handler reads the same list the adapter shows, so position i
                        // is the row that was tapped.
                        intent.putExtra("videoUrl", tutorialsList.get(i).redirectUrl);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onFailure(String s, Throwable e) {

            }
        });
    }

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.set_tutorial);
        iv_left.setOnClickListener(view -> finish());
        iv_right.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorials_layout);

        initTitleBar();
        tutorialsListview = findViewById(R.id.tutorials_listview);
        getTutorialsList();
    }

    public class ViewHolder {
        TextView tutorialsTitle;
    }

    /**
     * Adapter over the fixed list passed to its constructor; each row shows only the item's title.
     */
    public class MyAdapter extends BaseAdapter {
        private Context context;
        private List<Tutorials.TutorialsItem> tutorialsList;

        public MyAdapter(Context context, List<Tutorials.TutorialsItem> tutorialsList) {
            super();
            this.context = context;
            this.tutorialsList = tutorialsList;
        }

        @Override
        public int getCount() {
            return tutorialsList.size();
        }

        @Override
        public Object getItem(int i) {
            return tutorialsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            TutorialsActivity.ViewHolder holder = null;
            // Rows are inflated from tutorials_item once, with the title view cached in the tag,
            // so recycled rows only receive new text.
            if(view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.tutorials_item, null);
                holder = new TutorialsActivity.ViewHolder();
                holder.tutorialsTitle = (TextView) view.findViewById(R.id.tutorials_title);
                view.setTag(holder);
            } else {
                holder = (TutorialsActivity.ViewHolder)view.getTag();
            }

            holder.tutorialsTitle.setText(tutorialsList.get(i).title);

            return view;
        }
    }
}
