/*
 * Shows the shopping cart by putting a ShoppingCarFragment into the framelayout container on first
 * creation, and closes when the fragment calls GoShopping.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import me.talredex.jinhuobao.Fragment.ShoppingCarFragment;
import me.talredex.jinhuobao.R;

public class ShoppingCarActivity extends FragmentActivity implements ShoppingCarFragment.GoShopping{
	private FragmentManager fragmentManageer;
	private FragmentTransaction fragmentTransaction;
	private ShoppingCarFragment shoppingCarFragment;
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_car);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			shoppingCarFragment = new ShoppingCarFragment();
			beginTransaction(shoppingCarFragment,0);
		}
	}
	/**
	 * addOrReplace 0 adds and 1 replaces. Any other value commits an empty transaction.
	 */
	private void beginTransaction(Fragment fragment, int addOrReplace) {
		if (fragmentManageer == null) {
			fragmentManageer = getSupportFragmentManager();
		}
		fragmentTransaction = fragmentManageer.beginTransaction();
		if (addOrReplace == 0 ) {
			fragmentTransaction.add(R.id.framelayout, fragment);
		} else if (addOrReplace == 1) {
			fragmentTransaction.replace(R.id.framelayout, fragment);
		}
		// Commits even after the state has been saved, at the cost of losing the change if the
		// activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}
	/* (non-Javadoc)
	 * @see me.talredex.jinhuobao.Fragment.ShoppingCarFragment.GoShopping#GoShopping()
	 */
	@Override
	public void GoShopping() {
		// The fragment calls this back to leave the cart, and this activity simply ends.
		finish();
	}

}
