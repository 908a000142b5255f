/*
 * Lists tag profiles passed in by the starting activity and, when one is tapped, requests the
 * index collection for that profile's library. The list, access token and server URL come from
 * intent extras read once in onCreate; the list backs ListViewAdapter and also resolves tapped
 * positions. The request goes through VolleyCalls with the access token, library id and the apiKey
 * resource, and reports back through a GetIndexesListener with three outcomes: indexes, an empty
 * list or an error.
 */
package com.pelledex.pelledex365;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelledex.pelledex365.callBacks.GetIndexesListener;
import com.pelledex.pelledex365.custom.ListViewAdapter;
import com.pelledex.pelledex365.entity.Index;
import com.pelledex.pelledex365.entity.TagProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagProfileActivity extends AppCompatActivity {

    ArrayAdapter<String> adapter;
    ArrayList<HashMap<String, String>> libraryList;
    /**
     * Built over the intent's tag profile list, so rows and their positions follow that list's
     * order.
     */
    ListViewAdapter lvAdapter;
    private ListView lv;
    EditText inputSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_profile);

        // Reads the extras "tagProfileList", "accessToken" and "pelledexURL" set by the starting
        // activity. A missing list gives null, which the adapter then receives.
        final ArrayList<TagProfile> tagProfileList = (ArrayList<TagProfile>) getIntent().getSerializableExtra(
                        "tagProfileList");
        final String accessToken = getIntent().getStringExtra("accessToken");
        final String pelledexURL = getIntent().getStringExtra("pelledexURL");
        lv = (ListView) findViewById(R.id.mainListView);
        inputSearch = (EditText) findViewById(R.id.inputSearch);

        lvAdapter = new ListViewAdapter(TagProfileActivity.this, tagProfileList);
        lv.setAdapter(lvAdapter);

        // The endpoint path from resources is appended directly to pelledexURL, so that extra must
        // supply the scheme and host, ending where the path begins.
        final String getIndexCollectionURL = pelledexURL + this.getString(R.string.getIndexCollectionData);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter_v, View v, int position, long id)
            {
                // The position indexes tagProfileList directly, which works only while the adapter
                // shows that same list in the same order.
                String libraryId = tagProfileList.get(position).getLibID();
                // The API key is read from string resources on each tap and sent with the access
                // token taken from the intent.
                String apiKey = TagProfileActivity.this.getString(R.string.apiKey);

                // The call is asynchronous: its outcome reaches one of the three listener methods
                // below after onItemClick has returned.
                VolleyCalls.getIndexCollectionData(TagProfileActivity.this, accessToken, libraryId, apiKey,
                        getIndexCollectionURL, new GetIndexesListener() {
                            @Override
                            public void onIndexesReceive(List<Index> indexes) {

                            }

                            @Override
                            public void onEmptyIndexListRecieve() {

                            }

                            @Override
                            public void onErrorRecieve() {

                            }

                        });
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });


    }


}
