/*
 * Backs an address autocomplete list that mixes bookable sites and geocoded addresses, and writes
 * the user's pick into the shared search booking held by SessionData. updateList must run before
 * the adapter is shown, since it creates both result lists that getCount, getView and the filter
 * read. The filter does no matching of its own: it hands back the text list built by updateList,
 * so the dropdown shows whatever the caller last supplied. When the user picks an entry,
 * initSingletonPlaces (for an address) or initSingletonSite (for a site) fills the start or end
 * location, and for a return trip mirrors the choice onto the end location.
 */
package com.selvivan.glide.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import shared.util.text.builder.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.models.booking.Coordinates;
import com.selvivan.glide.models.booking.SearchAddress;
import com.selvivan.glide.models.booking.SearchBooking;
import com.selvivan.glide.models.booking.SearchDateLocation;
import com.selvivan.glide.models.booking.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ListAddressAdapter extends BaseAdapter implements Filterable {

    /**
     * Site or Address objects in display order; getItem and getView read this list by position.
     */
    public ArrayList<Object> mResultList;
    /**
     * Text form of each Site or Address in mResultList, handed to the filter; items of other types
     * get no entry, so it can be shorter than mResultList.
     */
    public ArrayList<String> mStrResultList;
    /**
     * isFrom picks the start (true) or end (false) location to fill; isReturn makes a start choice
     * also fill the end location.
     */
    public boolean isFrom, isReturn;
    /**
     * Site that getView marks with the default pictogram, compared with equals.
     */
    public Site defaultSite;


    /**
     * Customize filter behavior
     */
    public final Filter filter = new Filter() {
        // Text shown in the field once an item is chosen: for a site, its name, followed by a
        // space and its city when the city is non-empty and differs from the name. For example,
        // name "Gare" and city "Lyon" give "Gare Lyon", while name "Lyon" and city "Lyon" give
        // just "Lyon". Addresses use their formatted address, and any other type gives an empty
        // string.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String origin = "";
            if (resultValue instanceof Site) {
                origin = ((Site) resultValue).getName();
                if (((Site) resultValue).getAddress() != null && !TextUtils.isEmpty(((Site) resultValue).getAddress().getCity())) {
                    if (!Objects.equals(((Site) resultValue).getName(), ((Site) resultValue).getAddress().getCity()))
                        origin = BitMath.concat(origin, " ").append(((Site) resultValue).getAddress().getCity()).toString();
                }
            } else if (resultValue instanceof Address) {
                origin = ((Address) resultValue).getFormattedAddress();
            }
            return origin;
        }

        // Ignores the typed constraint and returns the current text list itself as the result,
        // with its size as the count.
        @Override
        public Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = mStrResultList;
            filterResults.count = mStrResultList.size();
            return filterResults;

        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            if (results.values instanceof Collection) {
                //noinspection unchecked
                Collection<String> strCollection = new ArrayList<String>();
                strCollection.addAll((Collection<String>) results.values);

                // A zero count leaves the current list and display untouched.
                if (results.count > 0) {
                    mStrResultList.clear();
                    mStrResultList.addAll(strCollection);
                    notifyDataSetChanged();
                }

            }
        }
    };


    /**
     * Init For find a way
     *
     * @param isFrom   is From Section or To section
     * @param isReturn is Return case
     */
    public ListAddressAdapter(boolean isFrom, boolean isReturn) {
        this.isFrom = isFrom;
        this.isReturn = isReturn;
    }

    private void clearResultLists() {
        if (mResultList == null) {
            mResultList = new ArrayList<Object>();
            mStrResultList = new ArrayList<String>();
        } else {
            mResultList.clear();
            mStrResultList.clear();
        }
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mResultList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // All rows share the id 0.
        return 0;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_address_item, parent, false);
        }
        TextView primaryText = (TextView) convertView.findViewById(R.id.primaryText);
        TextView secondaryText = (TextView) convertView.findViewById(R.id.secondaryText);
        ImageView poweredBy = (ImageView) convertView.findViewById(R.id.powered_by);
        ImageView defaultSiteView = (ImageView) convertView.findViewById(R.id.defaultSitePicto);
        RelativeLayout rLayoutContainer = (RelativeLayout) convertView.findViewById(R.id.layoutAddressContainer);
        // Reset on every bind because convertView may be a recycled row that showed the default
        // site.
        defaultSiteView.setVisibility(View.GONE);

        //Get item and display on screen
        if (getItem(position) instanceof Site) {
            Site site = (Site) getItem(position);
            rLayoutContainer.setVisibility(View.VISIBLE);
            poweredBy.setVisibility(View.GONE);
            primaryText.setText(site.getName());
            secondaryText.setText(site.getAddress().getCity());
            if (site.equals(defaultSite)) {
                defaultSiteView.setVisibility(View.VISIBLE);
            }

        } else if (getItem(position) instanceof Address) {
            Address addressShortDate = (Address) getItem(position);
            // Only an address in the last row shows the powered-by image; any other address row
            // hides it.
            if ((position == getCount() - 1)) {
                poweredBy.setVisibility(View.VISIBLE);
            } else {
                poweredBy.setVisibility(View.GONE);
            }
            String notTransform = addressShortDate.getFormattedAddressAttributed();
            // The attributed formatted address is HTML and is rendered as styled text.
            primaryText.setText(Html.fromHtml(notTransform));
            secondaryText.setText(null);
        }
        return convertView;
    }


    /**
     * Initiate the dateLocation with new Address which has coordinates.
     *
     * @param addressPlace The user's selected address
     */
    public void initSingletonPlaces(Address addressPlace, String formattedAddress) {
        // Does nothing when there is no address or it has no coordinates.
        if (addressPlace == null || addressPlace.getCoordinates() == null)
            return;
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
        // initAddress runs first because it creates the start or end location when missing, so the
        // getStart and getEnd calls below have a location to update.
        initAddress(formattedAddress, addressPlace.getCoordinates(), isFrom);
        // An address replaces any site choice, so the site id is cleared and the time interval set
        // to -1.
        if (isFrom) {
            searchBooking.getStart().setSiteId(null);
            searchBooking.getStart().setSiteTimeInterval(-1);
        } else {
            searchBooking.getEnd().setSiteId(null);
            searchBooking.getEnd().setSiteTimeInterval(-1);
        }
        // For a return trip the end location is first cleared of any site, which also nulls its
        // address, and only then given the same address; the reverse order would wipe the address
        // just set.
        if (this.isReturn) {
            initAddressBySite(null, false);
            initAddress(formattedAddress, addressPlace.getCoordinates(), false);
        }
    }


    /**
     * Initiate the dateLocation with new Site
     *
     * @param site The new Site
     */
    public void initSingletonSite(Site site) {
        initAddressBySite(site, isFrom);
        // Only a start choice is mirrored onto the end; an end choice on a return trip changes
        // just the end.
        if (this.isReturn && this.isFrom) {
            initAddressBySite(site, false);
        }
    }

    /**
     * Init address location
     *
     * @param formattedAddress Formatted address
     * @param coordinates      Coordinates
     * @param isFrom           Status of date Location : start or end
     */
    private void initAddress(String formattedAddress, Coordinates coordinates, boolean isFrom) {
        // A new SearchAddress is built on each call, so earlier address data for that location is
        // replaced, not merged.
        SearchAddress address = new SearchAddress();
        address.setFormattedAddress(formattedAddress);
        address.setCoordinates(coordinates);

        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();
        if (isFrom) {
            if (searchBooking.getStart() == null)
                searchBooking.setStart(new SearchDateLocation());
            searchBooking.getStart().setAddress(address);
        } else {
            if (searchBooking.getEnd() == null)
                searchBooking.setEnd(new SearchDateLocation());
            searchBooking.getEnd().setAddress(address);
        }
    }

    /**
     * Set the site of the start or end location and clear its address
     *
     * @param site    Site result
     * @param isStart Status of date Location : start or end
     */
    private void initAddressBySite(Site site, Boolean isStart) {
        SearchBooking searchBooking = SessionData.getInstance().getSearchBooking();

        SearchDateLocation mDateLocation;
        // Creates the start or end location when missing, then drops its address, since a site and
        // an address are not kept together here.
        if (isStart) {
            if (searchBooking.getStart() == null) {
                searchBooking.setStart(new SearchDateLocation());
            }
            mDateLocation = searchBooking.getStart();
        } else {
            if (searchBooking.getEnd() == null) {
                searchBooking.setEnd(new SearchDateLocation());
            }
            mDateLocation = searchBooking.getEnd();
        }
        mDateLocation.setAddress(null);

        // A null site clears the site id and sets the interval to -1, the same values
        // initSingletonPlaces uses when an address is picked.
        if (site != null) {
            mDateLocation.setSiteId(site.getId());
            mDateLocation.setSiteTimeInterval(site.getTimeUnitOfBooking());
        } else {
            mDateLocation.setSiteId(null);
            mDateLocation.setSiteTimeInterval(-1);
        }
    }


    /**
     * Method to update data resource from outside this class
     */
    public <T> void updateList(List<T> list, Site defaultSite) {
        // The default site is stored before the early return, so a null list still updates it
        // while leaving both result lists empty.
        this.defaultSite = defaultSite;
        clearResultLists();
        if (list == null) {
            return;
        }
        for (T item : list) {
            mResultList.add(item);
            if (item instanceof Site) {
                // Always joins name and city with a space, unlike convertResultToString, which
                // drops the city when it is empty or equals the name.
                mStrResultList.add(((Site) item).getName() + " " + ((Site) item).getAddress().getCity());
            } else if (item instanceof Address) {
                mStrResultList.add(((Address) item).getFormattedAddress());
            }

        }
    }

}
