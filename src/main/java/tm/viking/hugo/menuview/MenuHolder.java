package tm.viking.hugo.menuview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatarex.hugo.R;

/**
 * Screen with a content area and two slide-in menus: the contents menu on the left (index 0) and
 * the account menu on the right (index 1). At most one menu is open.
 */
public class MenuHolder extends Activity {

	protected LayoutInflater inflater;
	protected RightMenu rightmenu;
	private LeftMenu leftmenu;

	private ViewGroup content;
	private View[] menus;
	private int openMenu = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_holder);

		inflater = getLayoutInflater();
		content = (ViewGroup) findViewById(R.id.menu_content);
		menus = new View[] { findViewById(R.id.menu_left), findViewById(R.id.menu_right) };

		leftmenu = new LeftMenu(menus[0], this);
		rightmenu = new RightMenu(menus[1], this);
	}

	public void addContent(View view) {
		content.addView(view);
	}

	public boolean isOpen() {
		return openMenu != -1;
	}

	/**
	 * Opens the given menu, or closes the open one, whichever it is.
	 */
	public void openMenu(int index) {
		if (isOpen()) {
			closeMenu(openMenu, true);
			return;
		}
		View menu = menus[index];
		menu.setVisibility(View.VISIBLE);
		menu.setTranslationX(index == 0 ? -menu.getWidth() : menu.getWidth());
		menu.animate().translationX(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
		openMenu = index;
	}

	public void closeMenu(int index, boolean animate) {
		final View menu = menus[index];
		if (openMenu == index) {
			openMenu = -1;
		}
		if (animate && menu.getVisibility() == View.VISIBLE) {
			menu.animate().translationX(index == 0 ? -menu.getWidth() : menu.getWidth())
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.withEndAction(new Runnable() {

						@Override
						public void run() {
							menu.setVisibility(View.GONE);
						}
					});
		} else {
			menu.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The right menu is refreshed by the holder's onResume, which follows: a second refresh
		// here would fetch the account's vehicles twice at once.
		if (requestCode == RightMenu.ACTION_LOGIN) {
			leftmenu.refresh();
		}
	}
}
