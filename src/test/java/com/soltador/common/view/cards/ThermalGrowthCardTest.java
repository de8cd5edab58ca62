package com.soltador.common.view.cards;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.R;
import com.soltador.common.object.Materials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Off-line target values of the movable feet from thermal growth, worked by hand: growth =
 * height * expansion factor * (running - off-line temperature); the line through the two S feet
 * is carried to the M feet and their own growth taken off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThermalGrowthCardTest {

	@Test
	public void targetValuesFromTemperaturesAndMaterials() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup(), so it is in place when the activity's views are
		// created.
		controller.get().setTheme(R.style.AppTheme);
		AppCompatActivity activity = controller.setup().get();
		CalculateThermalGrowthCard card = CalculateThermalGrowthCard.newInstance();
		// commitNow creates the card's views before the setters below run.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();

		// temperatures in kelvin, lengths in metres; steel grows 12e-6 per metre and kelvin
		card.setNdeSHighTemp(333.15);
		card.setDeSHighTemp(343.15);
		card.setNdeSLowTemp(293.15);
		card.setDeSLowTemp(293.15);
		card.setNdeMHighTemp(323.15);
		card.setDeMHighTemp(328.15);
		card.setNdeMLowTemp(293.15);
		card.setDeMLowTemp(293.15);
		card.setSHeight(0.5);
		card.setMHeight(0.4);
		card.setSFeet(0.5);
		// The distances are S foot to S foot 0.5, DE S to DE M 0.25 and M foot to M foot 0.6. The
		// NDE M target uses 0.25 + 0.6.
		card.setSToM(0.25);
		card.setSMaterial(Materials.STEEL);
		card.setMMaterial(Materials.STEEL);
		card.setMFeet(0.6);

		// NDE S 0.5 * 12e-6 * 40 = 0.00024, DE S 0.0003, NDE M 0.4 * 12e-6 * 30 = 0.000144,
		// DE M 0.000168; slope (0.0003 - 0.00024) / 0.5 = 0.00012
		// DE M target 0.0003 + 0.00012 * 0.25 - 0.000168 = 0.000162
		// NDE M target 0.0003 + 0.00012 * (0.25 + 0.6) - 0.000144 = 0.000258
		assertEquals(0.000162, card.getDeMTargetValue(), 1e-9);
		assertEquals(0.000258, card.getNdeMTargetValue(), 1e-9);
		// With every input set, the calculate button is enabled.
		assertTrue(activity.findViewById(R.id.calculate_button).isEnabled());
	}
}
