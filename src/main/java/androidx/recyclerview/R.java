package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int fastScrollEnabled = 2130969041;

    public static final int fastScrollHorizontalThumbDrawable = 2130969042;

    public static final int fastScrollHorizontalTrackDrawable = 2130969043;

    public static final int fastScrollVerticalThumbDrawable = 2130969044;

    public static final int fastScrollVerticalTrackDrawable = 2130969045;

    public static final int layoutManager = 2130969206;

    public static final int recyclerViewStyle = 2130969519;

    public static final int reverseLayout = 2130969525;

    public static final int spanCount = 2130969591;

    public static final int stackFromEnd = 2130969611;
  }

  public static final class dimen {
    private dimen() {}

    public static final int fastscroll_default_thickness = 2131165345;

    public static final int fastscroll_margin = 2131165346;

    public static final int fastscroll_minimum_range = 2131165347;

    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165358;

    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165359;

    public static final int item_touch_helper_swipe_escape_velocity = 2131165360;
  }

  public static final class id {
    private id() {}

    public static final int item_touch_helper_previous_elevation = 2131296572;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] RecyclerView = new int[] {
        16842948, 16842987, 16842993, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969206,
        2130969525, 2130969591, 2130969611, };

    public static final int RecyclerView_android_clipToPadding = 1;

    public static final int RecyclerView_android_descendantFocusability = 2;

    public static final int RecyclerView_android_orientation = 0;

    public static final int RecyclerView_fastScrollEnabled = 3;

    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static final int RecyclerView_layoutManager = 8;

    public static final int RecyclerView_reverseLayout = 9;

    public static final int RecyclerView_spanCount = 10;

    public static final int RecyclerView_stackFromEnd = 11;
  }
}
