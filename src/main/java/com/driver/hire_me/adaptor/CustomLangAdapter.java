/*
 * Binds a list of LangModel to RecyclerView rows inflated from item_language, one row per entry.
 * onBindViewHolder sets each row's name, its colour from the active flag, and the check mark from
 * isChecked. The adapter keeps the caller's list object, so changes the caller makes show only
 * after the RecyclerView is notified.
 */
package com.driver.hire_me.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.model.LangModel;

import java.util.List;

/**
 * The rows of the language list: each language's name, a check mark on the checked one, and
 * languages that cannot be chosen (active other than "1") greyed out.
 */
public class CustomLangAdapter extends RecyclerView.Adapter<CustomLangAdapter.LangViewHolder> {

    private final Context context;
    private final List<LangModel> langList;

    public CustomLangAdapter(Context context, List<LangModel> langList) {
        this.context = context;
        this.langList = langList;
    }

    @NonNull
    @Override
    public LangViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attach false gives the row the parent's layout params while
        // leaving the adding to RecyclerView.
        return new LangViewHolder(LayoutInflater.from(context).inflate(R.layout.item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LangViewHolder holder, int position) {
        LangModel langModel = langList.get(position);
        holder.name.setText(langModel.getName());
        // The literal "1" is compared with the value, so a null active flag gives the grey hint
        // colour.
        holder.name.setTextColor(ContextCompat.getColor(context,
                "1".equals(langModel.getActive()) ? R.color.black_dark : R.color.hint_text_color));
        // INVISIBLE rather than GONE keeps the mark's space in an unchecked row.
        holder.check.setVisibility(langModel.getisChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return langList.size();
    }

    /**
     * Looks up the row's two views once, when the row is created, so binding only sets values.
     */
    static class LangViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView check;

        LangViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_lang_name);
            check = itemView.findViewById(R.id.iv_lang_check);
        }
    }
}
