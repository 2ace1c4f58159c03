/*
 * Builds and controls a floating logo menu over the Unity activity from a JSON menu description,
 * all through static state. initMenu checks the response result and hands its message array to
 * setMenuItems. setMenuItems reads scale, side, vertical position and alpha from the settings
 * entry, starts downloading the entries' images, and marks loading finished in the download
 * callback. Visibility requests made before then are remembered and replayed by that callback;
 * after it, the first show builds the menu from the downloaded bitmaps and later calls only show
 * or hide it. Taps are reported back to Unity through UnitySendMessage, and closing through the
 * confirm dialog destroys the menu so the next show rebuilds it.
 */
package com.zenbeno.unitysdk.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.common.TextId;
import com.zenbeno.unitysdk.common.i18n;
import com.zenbeno.unitysdk.floatmenu.FloatItem;
import com.zenbeno.unitysdk.floatmenu.FloatLogoMenu;
import com.zenbeno.unitysdk.floatmenu.FloatMenuView;
import com.zenbeno.unitysdk.protocol.MenuList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuWrapper{
    /**
     * Unity-side method that receives the result of the FB, inner-URL and outer-URL items.
     */
    private static String UNITY_SEND_CALLBACK = "OnMenuResult";
    public static FloatLogoMenu mFloatMenu;
    private static MenuList menuList;
    /**
     * Holds the item icons in menu order, and the click listener's position indexes into it. It is
     * static and buildMenu only appends, so destroyMenu and the failed-build branch clear it to
     * avoid duplicate items on a rebuild.
     */
    private static ArrayList<FloatItem> itemList = new ArrayList<>();
    /**
     * Whether the menu should be on screen; both setMainBtnVisibility overloads return early when
     * a request matches it.
     */
    private static boolean isVisible = false;
    private static boolean loadFinish = false;
    /**
     * Last visibility requested before loading finished; the download callback replays it.
     */
    private static boolean showOnFinish = false;

    /**
     * Holds a FloatLogoMenu side constant, set from the settings entry or by the four-argument
     * setMainBtnVisibility.
     */
    public static int floatLogoLocationIsRight = 1;
    public static float floatLogoLocationY = 0.5f;
    public static float floatLogoAlpha = 1.0f;

    /*
        計算縮放比例
    */
    public static float rate = 1.0f;
    /**
     * Pixel sizes filled in by buildMenu, each a bitmap dimension multiplied by rate and rounded.
     */
    public static int logoSize = 0;
    public static int itemWidth = 0;
    public static int itemHeight = 0;
    public static int endBgWidth = 0;
    public static int endBgHeight = 0;
    public static int bgHeight = 0;
    public static int offset = 0;


    /**
     * The message array is passed on only when the result equals "0", ignoring case. Parse errors
     * and exceptions thrown out of setMenuItems are caught and logged, so in those cases no
     * download starts.
     */
    public static void initMenu(final String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            String result = jsonObj.getString("result");
            if (result.equalsIgnoreCase("0")) setMenuItems(jsonObj.optJSONArray("message"));
            else Log.d("TaiyouSDK", "MenuWrapper initMenu onResponse: result is " + result);
        } catch (Exception ex) {
            Log.d("TaiyouSDK", "MenuWrapper onResponse: " + ex.getMessage());
        }
    }

    public static void setMenuItems(JSONArray array){
        for(int i = 0 ; i < array.length() ; i++){
            JSONObject menu = array.optJSONObject(i);
            // optInt gives 0 when "op" is missing, so such an entry is treated as MAIN_SETTING.
            int option = menu.optInt("op");

            // 對於argument做parse
            if(option == GtButtonOption.MAIN_SETTING) {
                // The four fields are scale, side, vertical position and alpha. For example,
                // "1.2,0,0.3,0.8" on a 1920-pixel screen gives rate 1.2 × 0.65 = 0.78, the right
                // side, Y 0.3 and alpha 0.8. Bad number text throws before the download starts.
                String[] settingArray = menu.optString("opParam").split(",");
                if (settingArray.length == 4) {
                    rate = Float.parseFloat(settingArray[0]) * getRate();
                    Log.d("TaiyouSDK", "Rate: " + rate);
                    // "0" 代表右邊 (1 : RIGHT | 0 : LEFT)
                    floatLogoLocationIsRight = settingArray[1].equals("0") ? FloatLogoMenu.RIGHT : FloatLogoMenu.LEFT;
                    floatLogoLocationY = Float.parseFloat(settingArray[2]);
                    floatLogoAlpha = Float.parseFloat(settingArray[3]);
                }
                else{
                    // With any other field count, the whole opParam is read as one number relative
                    // to 60: "60" with a longer screen side of 1000 pixels gives 60/60 × 0.45 =
                    // 0.45. A comma-separated string of another length throws in parseFloat.
                    rate = Float.parseFloat(menu.optString("opParam"))/60 * getRate();
                }
            }
        }

        final Activity activity = UnityPlayer.currentActivity;
        // buildMenu later reads each entry's option, opParam, display name and downloaded file
        // path from this list.
        menuList = new MenuList(array);
        new ImageItemDownloader(activity, menuList, "gt_menu_icon", new Runnable() {
            @Override
            public void run() {
                // Once loadFinish is set, visibility calls may build the menu; a show requested
                // during loading is replayed here with the stored side, Y and alpha.
                loadFinish = true;

                if(showOnFinish) setMainBtnVisibility(true, floatLogoLocationIsRight, floatLogoLocationY, floatLogoAlpha);
            }
        }).execute();
    }

    public static void setMainBtnVisibility(boolean show) {
        // While loading, the latest request is stored even when it matches isVisible, so the
        // callback acts on the final request.
        if(!loadFinish) showOnFinish = show;
        if(isVisible == show) return;
        isVisible = show;
        if (mFloatMenu != null) {
            if (isVisible) mFloatMenu.show();
            else mFloatMenu.hide();
        } else if(!loadFinish){
            Log.d("TaiyouSDK", "!loadFinish");
            isVisible = false;
        }
        else {
            Log.d("TaiyouSDK", "buildMenu");
            // Only a show builds the menu; a hide with no menu just records the state.
            if (isVisible) buildMenu();
        }
    }


    public static void setMainBtnVisibility(boolean show, int isRight, float locationY, float alpha) {
        if(!loadFinish) showOnFinish = show;
        // The early return comes before the position fields are stored, so a call that doesn't
        // change visibility leaves side, Y and alpha unchanged.
        if(isVisible == show) return;
        isVisible = show;
        floatLogoLocationIsRight = isRight;
        floatLogoLocationY = locationY;
        floatLogoAlpha = alpha;

        if (mFloatMenu != null) {
            if (isVisible){
                mFloatMenu.setLocation();
                mFloatMenu.show();
            }
            else mFloatMenu.hide();
        } else if(!loadFinish){
            Log.d("TaiyouSDK", "!loadFinish");
            isVisible = false;
        }
        else {
            Log.d("TaiyouSDK", "buildMenu");
            if (isVisible) buildMenu();
        }
    }

    private static void buildMenu(){

        Bitmap logo = null, bg = null, left_endbg = null, right_endbg = null;

        Activity activity = UnityPlayer.currentActivity;

        boolean error = false;
        // Sorts decoded bitmaps by option. MAIN_SETTING gives the logo; BACKGROUND_IMAGE with
        // opParam "1" or "2" gives the left or right end image, and any other opParam gives the
        // middle background. Every other entry becomes a FloatItem, and one undecodable item image
        // stops the loop.
        for(int i = 0 ; i < menuList.size() ; ++i){
            if(menuList.get(i).getOption() == GtButtonOption.MAIN_SETTING)
                logo = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
            else if(menuList.get(i).getOption() == GtButtonOption.BACKGROUND_IMAGE){
                if(menuList.get(i).getOpParam().equals("1") && menuList.get(i).getLocalFilePath() != null)
                    left_endbg = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
                else if(menuList.get(i).getOpParam().equals("2") && menuList.get(i).getLocalFilePath() != null)
                    right_endbg = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
                else if(menuList.get(i).getLocalFilePath() != null)
                    bg = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
            }
            else {
                Bitmap item = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
                if (item == null) {
                    error = true;
                    break;
                }
                itemList.add(new FloatItem(menuList.get(i).getDisplayName(), menuList.get(i).getOption(), item, menuList.get(i).getOpParam()));
            }
        }
        // All four images are required; otherwise the else branch clears itemList and drops
        // isVisible, so a later show tries to build again.
        if(!error && logo != null && left_endbg != null && right_endbg != null && bg!= null) {

            //計算相關縮放數值
            logoSize = Math.round(logo.getWidth() * rate);
            // offset is half the scaled logo width: a 120-pixel logo at rate 0.78 gives logoSize
            // round(93.6) = 94 and offset round(46.8) = 47.
            offset = Math.round(logo.getWidth() * rate / 2);

            // The first item's icon sets the size used for every item, so this needs at least one
            // item entry.
            itemWidth = Math.round(itemList.get(0).getIcon().getWidth() * rate);
            itemHeight = Math.round(itemList.get(0).getIcon().getHeight() * rate);

            if(left_endbg != null) {
                endBgWidth = Math.round(left_endbg.getWidth() * rate);
                endBgHeight = Math.round(left_endbg.getHeight() * rate);
            }
            else if(right_endbg != null){
               endBgWidth = Math.round(right_endbg.getWidth() * rate);
               endBgHeight = Math.round(right_endbg.getHeight() * rate);
            }
            else {
                endBgWidth = Math.round(150 * rate);
                endBgHeight = Math.round(260 * rate);
            }

            if(bg != null)
                bgHeight = Math.round(bg.getHeight() * rate);
            else
                bgHeight = Math.round(260 * rate);

            // The click listener below resolves each tapped position through itemList.
            mFloatMenu = new FloatLogoMenu.Builder()
                    .withActivity(activity)
                    .logo(logo)
                    .setBg(bg)
                    .setFloatItems(itemList)
                    .setLeft_endbg(left_endbg)
                    .setRight_endbg(right_endbg)
                    .showWithListener(new FloatMenuView.OnMenuClickListener() {

                        @Override
                        public void onItemClick(int position, String s) {

                            // default shares the HIDE_MENU branch, so any option without its own
                            // case also asks to close the menu.
                            switch (itemList.get(position).getOption()){
                                case GtButtonOption.HIDE_MENU:
                                default:
                                    // Confirming sets isVisible false and destroys the menu, so
                                    // the next show rebuilds it from the downloaded files, and
                                    // Unity is told through OnMenuUserHide. Cancel, back and
                                    // outside taps only close the dialog.
                                    AlertDialog dialog = new AlertDialog.Builder(SDKProxyHelper.getActivity())
                                            .setTitle(i18n.get(UnityPlayer.currentActivity, TextId.close_menu_title))
                                            .setMessage(i18n.get(UnityPlayer.currentActivity, TextId.close_menu_notify))
                                            .setPositiveButton(i18n.get(SDKProxyHelper.getActivity(), TextId.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    isVisible = false;
                                                    destroyMenu();
                                                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, "OnMenuUserHide", "");
                                                }
                                            })
                                            .setNegativeButton(i18n.get(SDKProxyHelper.getActivity(), TextId.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // do nothing
                                                }
                                            })
                                            .create();

                                    // requestWindowFeature has to run before show, while the
                                    // dialog's window content is not yet set up.
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                    break;
                                case GtButtonOption.OPEN_FB:
                                    // Each link option reports to Unity and then hides the menu
                                    // without destroying it, with isVisible false, so the next
                                    // show request reuses the existing menu.
                                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, "FB");
                                    if(mFloatMenu!=null) {
                                        isVisible = false;
                                        mFloatMenu.hide();
                                    }
                                    break;
                                case GtButtonOption.OPEN_INNER_URL:
                                    // Sends the item's URL itself for Unity to handle; the outer
                                    // case instead sends "Outer" and opens the URL here through an
                                    // ACTION_VIEW intent.
                                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, itemList.get(position).getWebURL());
                                    if(mFloatMenu!=null) {
                                        isVisible = false;
                                        mFloatMenu.hide();
                                    }
                                    break;
                                case GtButtonOption.OPEN_OUTER_URL:
                                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, "Outer");

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemList.get(position).getWebURL()));
                                    UnityPlayer.currentActivity.startActivity(intent);

                                    if(mFloatMenu!=null) {
                                        isVisible = false;
                                        mFloatMenu.hide();
                                    }
                                    break;
                            }

                        }

                        @Override
                        public void dismiss() {

                        }
                    }, new FloatMenuView.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v) {
                            // Slides the tapped view from 20 pixels below back to its place over
                            // 200 ms.
                            TranslateAnimation ta = new TranslateAnimation(0,0,20,0) ;
                            ta.setDuration(200);
                            v.startAnimation(ta);
                        }
                    })
            ;

        }
        else{
            Log.e("TaiyouSDK", "buildMenu: some bitmaps get null");
            itemList.clear();
            isVisible = false;
        }

    }
    /**
     * Does nothing when no menu exists. Clearing itemList keeps the next buildMenu from appending
     * to old items. isVisible is left alone, which is why the dialog sets it first.
     */
    public static void destroyMenu(){
        if(mFloatMenu != null) {
            mFloatMenu.hide();
            mFloatMenu = null;
            itemList.clear();
        }
    }

    /**
     * Clears the three flags only; mFloatMenu, menuList and itemList keep their values. While a
     * menu still exists, a show request displays it at once; otherwise the request waits in
     * showOnFinish until a new download completes.
     */
    public static void resetMenu() {
        isVisible = false;
        loadFinish = false;
        showOnFinish = false;
    }

    /**
     * Picks the scale from the longer screen side: 1920 gives 0.65, 1024 gives 0.45, and 960 or
     * less gives 0.2.
     */
    private static float getRate(){
        DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        int maxSide = Math.max(dm.heightPixels, dm.widthPixels);
        float rate;
        if (maxSide >= 1280){
            rate = 0.65f;
        } else if (maxSide > 960 && maxSide < 1280){
            rate = 0.45f;
        } else {
            rate = 0.2f;
        }
        return  rate;
    }
}
