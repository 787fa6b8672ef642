/*
 * Searches users as the query is typed. Each text change cancels the request in flight and starts
 * a new one, keeping only the latest future in searchTask. The activity is itself the Ion
 * callback, so onCompleted replaces the result list, and tapping a user opens ProfileActivity with
 * that user's id.
 */
package com.elvalio.main.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.elvalio.GlobalApp;
import com.elvalio.R;
import com.elvalio.objects.User;
import com.elvalio.utils.JsonConverter;

import java.util.List;

public class SearchActivity extends AppCompatActivity implements TextWatcher,
        FutureCallback<Response<JsonArray>>, View.OnClickListener,
        OnClickListener<User> {

    /**
     * Holds only the most recent request, so the cancel in beforeTextChanged reaches just that
     * one.
     */
    private Future<Response<JsonArray>> searchTask;
    private FastItemAdapter<User> searchAdapter = new FastItemAdapter<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        EditText editSearch = findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(this);

        findViewById(R.id.back_btn).setOnClickListener(this);
        RecyclerView searchList = findViewById(R.id.recycler_search);
        searchList.setAdapter(searchAdapter);
        searchAdapter.withOnClickListener(this);
    }

    private void searchUsers(String query){
        // The query is encoded with Uri.encode before being appended to the endpoint prefix, so
        // spaces or symbols in it stay inside the query. An emptied field still sends a request
        // with an empty query.
        searchTask = Ion.with(this)
                .load(GlobalApp.SEARCH_USERS_ENDPOINT[0], GlobalApp.SEARCH_USERS_ENDPOINT[1].concat(Uri.encode(query)))
                .setHeader("token", GlobalApp.getToken())
                .asJsonArray()
                .withResponse()
                .setCallback(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if(searchTask != null){
            // The condition is true unless the request is both cancelled and done, so a request
            // that already finished normally still gets a cancel call.
            if(!searchTask.isCancelled() || !searchTask.isDone()) {
                GlobalApp.logDebug("SearchActivity", "Canceling a task");
                searchTask.cancel();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Fires on every edit, including deletions, so each keystroke starts one request.
        searchUsers(charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {
        // Every click on a view registered here plays the scale animation before the switch, and
        // only the back button is registered.
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                R.anim.scale));
        switch(view.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    public void onCompleted(Exception e, Response<JsonArray> result) {
        // The list is cleared before the status checks, so an error or a non-200 response leaves
        // it empty rather than showing earlier results.
        searchAdapter.clear();
        if(e == null){
            if(result.getHeaders().code() == 200){
                List<User> users = JsonConverter.toUserList(result.getResult().getAsJsonArray());
                // An empty result keeps the cleared list.
                if(!users.isEmpty()){
                    searchAdapter.set(users);
                }
            }
        }
        else{
            GlobalApp.logError("SearchActivity", e.getMessage());
        }
    }

    @Override
    public boolean onClick(View view, IAdapter<User> iAdapter, User user, int position) {
        if(user != null) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("id", user.getId());
            view.getContext().startActivity(intent);
        }
        return false;
    }
}
