/*
 * Shows one settings option in one of four forms chosen from its fields: provider sign-in when
 * auth is set, a switch when choices is null, one action button for a single choice, and otherwise
 * a single-choice list. Each change goes to option.apply, and when apply returns false the widget
 * is reset from option.value(). showOption expects the settings_detail views to exist, since it
 * looks each one up by id.
 */
package com.altero.pugpig.products.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.lib.R;

/**
 * The detail of one settings option: its choices, its switch, its action button or its provider's
 * sign-in. A change is applied at once; a refused one is shown back as the current value.
 */
public class DetailViewController extends AppCompatViewController {

    public DetailViewController() {
        super(R.layout.settings_detail);
    }

    void showOption(final SettingsViewController.Option option) {
        setTitle(option.title);

        // auth is checked first, so an option with both auth and choices shows the sign-in.
        if (option.auth != null) {
            showSignIn(option.auth);
        } else if (option.choices == null) {
            Switch toggle = (Switch) findViewById(R.id.detailSwitch);
            toggle.setText(option.title);
            // Only value 1 shows the switch on; any other value, including a negative one, shows
            // it off.
            toggle.setChecked(option.value() == 1);
            toggle.setVisibility(View.VISIBLE);
            // The listener is set after setChecked, so showing the starting value does not call
            // apply.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (!option.apply(checked ? 1 : 0)) {
                        // Setting the switch back fires this listener again with the old value,
                        // which calls apply once more.
                        button.setChecked(option.value() == 1);
                    }
                }
            });
        } else if (option.choices.length == 1) {
            Button button = (Button) findViewById(R.id.detailButton);
            button.setText(option.choices[0]);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button always applies 0, the index of its only choice, and the result is
                    // not checked.
                    option.apply(0);
                }
            });
        } else {
            final ListView list = (ListView) findViewById(R.id.detailChoices);
            // One row per choice, so a row's position is the value passed to apply.
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, option.choices));
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setVisibility(View.VISIBLE);
            // Checked before the listener is set, so showing the current value calls nothing.
            checkValue(list, option);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list has already checked the tapped row, so a refused choice is undone
                    // by checking the current value again.
                    if (!option.apply(position)) {
                        checkValue(list, option);
                    }
                }
            });
        }
    }

    private void checkValue(ListView list, SettingsViewController.Option option) {
        int value = option.value();
        // A negative value means no choice, so every row is cleared; value 2 checks the third row.
        if (value >= 0) {
            list.setItemChecked(value, true);
        } else {
            list.clearChoices();
        }
    }

    // The provider's sign-in opens at once unless already signed in; the button opens it again.
    private void showSignIn(final PPPugpigAuthorisation auth) {
        final TextView message = (TextView) findViewById(R.id.detailMessage);
        final PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completion =
                new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                    @Override
                    public void run(AuthError error) {
                        // The message reads the provider's state, not the error, so it matches the
                        // outcome whatever error is passed.
                        message.setText(auth.hasLoggedIn() ? "Signed in" : "Not signed in");
                    }
                };
        Button button = (Button) findViewById(R.id.detailButton);
        button.setText("Sign In");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth.showSignIn(completion);
            }
        });
        // Run once with no error so the message shows the current state before any sign-in.
        completion.run(null);
        if (!auth.hasLoggedIn()) {
            auth.showSignIn(completion);
        }
    }
}
