/*
 * Launcher screen whose whole content is one button; a click opens PlanNutiteqActivity.
 */
package idv.xunqun.navier.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import idv.xunqun.navier.R;

/**
 * The launcher: opens the route planner.
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button plan = new Button(this);
		plan.setText(R.string.navierhome_plan);
		plan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, PlanNutiteqActivity.class));
			}
		});
		setContentView(plan);
	}
}
