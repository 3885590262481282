package com.selvivan.glide.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.models.Help;
import com.selvivan.glide.models.SectionContents;
import com.selvivan.glide.utils.ModelsHelper;
import com.selvivan.glide.views.TreeView.TreeViewFirstLvlHolder;
import com.selvivan.glide.views.TreeView.TreeViewHolder;
import com.selvivan.glide.views.TreeView.TreeViewSecondLvlHolder;
import com.selvivan.glide.views.TreeView.TreeViewThirdLvlHolder;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * The FAQ as a three-level tree: sections, their questions, each question's answer. The content
 * is the raw resource help.json, a list of {@link Help}.
 */
public class HelpFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        Context context = requireContext();
        TreeNode root = TreeNode.root();
        for (Help help : loadHelp(context)) {
            TreeNode section = new TreeNode(new TreeViewHolder.TreeItem(help.getSection()))
                    .setViewHolder(new TreeViewFirstLvlHolder(context));
            if (help.getSectionContents() != null) {
                for (SectionContents entry : help.getSectionContents()) {
                    TreeNode question = new TreeNode(new TreeViewHolder.TreeItem(entry.getTitle()))
                            .setViewHolder(new TreeViewSecondLvlHolder(context));
                    question.addChild(new TreeNode(new TreeViewHolder.TreeItem(entry.getContent()))
                            .setViewHolder(new TreeViewThirdLvlHolder(context)));
                    section.addChild(question);
                }
            }
            root.addChild(section);
        }
        AndroidTreeView treeView = new AndroidTreeView(context, root);
        ((ViewGroup) view.findViewById(R.id.layout_help_tree)).addView(treeView.getView());
        return view;
    }

    private static List<Help> loadHelp(Context context) {
        List<Help> help = null;
        try (InputStream is = context.getResources().openRawResource(R.raw.help)) {
            help = ModelsHelper.loadJsonFromRaw(Help.class, is);
        } catch (IOException ignored) {
        }
        return help != null ? help : Collections.<Help>emptyList();
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Help");
        bundle.putString("pageCategory", "Help");
        bundle.putString("screenName", "Help");
        return bundle;
    }
}
