package com.gartaza.redremax;

/**
 * The views the visit screens look up, each under its R.id.
 */
public final class ResourceIds {

    public static final class ViewIds {
        public static final int actionChangeState = R.id.actionChangeState;
        public static final int bathrooms = R.id.bathrooms;
        public static final int bedrooms = R.id.bedrooms;
        public static final int detail = R.id.detail;
        public static final int done = R.id.done;
        public static final int email = R.id.email;
        public static final int empty = R.id.empty;
        public static final int img = R.id.img;
        public static final int list = R.id.list;
        public static final int mls = R.id.mls;
        public static final int mlsid = R.id.mlsid;
        public static final int name = R.id.name;
        public static final int pb = R.id.pb;
        public static final int phone = R.id.phone;
        public static final int price = R.id.price;
        public static final int prop = R.id.prop;
        public static final int search = R.id.search;
        public static final int space = R.id.space;
        public static final int spinner = R.id.spinner;
        public static final int state = R.id.state;
        public static final int sub = R.id.sub;
        public static final int textEmpty = R.id.textEmpty;
        public static final int title1 = R.id.title1;
        public static final int toolbar = R.id.toolbar;
    }
}
