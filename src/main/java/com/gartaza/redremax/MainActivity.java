/*
 * Shows the home screen as four swipeable tabs: properties, all questions, received visits and
 * sent visits. They sit in a ViewPager bound to a TabLayout, and a floating button opens
 * CreateVisit. When the property list reports a selection through onPropertySelected, the chosen
 * Property goes as an extra to PropertyActivity. Every onCreate, including one after recreation,
 * also constructs a TokenRegistrar with this activity.
 */
package com.gartaza.redremax;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.gartaza.redremax.firebase.TokenRegistrar;
import com.gartaza.redremax.message.MessagesFragment;
import com.gartaza.redremax.property.Property;
import com.gartaza.redremax.property.PropertyActivity;
import com.gartaza.redremax.property.PropertyListFragment;
import com.gartaza.redremax.visits.CreateVisit;
import com.gartaza.redremax.visits.SentVisitsFragment;
import com.gartaza.redremax.visits.VisitsTabsFragment;

/**
 * The home screen: the user's properties, all their questions, and received and sent visits.
 * Opening it registers the push token for the logged-in user.
 */
public class MainActivity extends AppCompatActivity implements PropertyListFragment.OnPropertySelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tab_tabs);
        // The TabLayout builds its tabs from the adapter's count and getPageTitle, so labels come
        // from the titles array.
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, CreateVisit.class));
            }
        });

        // The instance is not kept; only its construction matters here.
        new TokenRegistrar(this);
    }

    @Override
    public void onPropertySelected(Property property) {
        Intent intent = new Intent(this, PropertyActivity.class);
        // "activity_property" is the extra key the property screen is opened with. putExtra only
        // accepts the Property because it is Parcelable or Serializable.
        intent.putExtra("activity_property", property);
        startActivity(intent);
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        /**
         * This array sets both the tab count and the labels. Adding a tab means adding a title
         * here and a case in getItem; otherwise the new position falls to the default branch.
         */
        CharSequence titles[] = {"Propiedades", "Mensajes", "Recibidas", "Enviadas"};

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only the first time a position is needed and
            // reuses the fragment it keeps in the FragmentManager afterwards. These factories
            // therefore do not run on every swipe. Position 3 and anything above it get the
            // sent-visits fragment.
            switch (position) {
                case 0:
                    return PropertyListFragment.newInstance();
                case 1:
                    // HomeTest expects this tab, built with null, to list every question of the
                    // user rather than one property's.
                    return MessagesFragment.newInstance(null);
                case 2:
                    return VisitsTabsFragment.Companion.getInstance();
                default:
                    return SentVisitsFragment.Companion.get();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
