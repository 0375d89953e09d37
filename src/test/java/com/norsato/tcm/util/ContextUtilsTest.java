/*
 * Seeds the city table through the DAO, reads it back through the offline city service and checks
 * that ContextUtils.convertCity maps a located name onto the listed form.
 */
package com.norsato.tcm.util;

import static org.junit.Assert.assertEquals;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.dao.impl.CityDaoImpl;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.Identifiable;
import com.norsato.tcm.service.impl.CityServiceImplOffline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(TcmTestRunner.class)
public class ContextUtilsTest {
	/**
	 * The city table keeps names without a trailing "市" and the city screen lists them so; a located
	 * city ("上海市") converts to that same name, and listed names stay as they are.
	 */
	@Test
	public void locatedCityMatchesCityScreenName() throws Throwable {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// One name is seeded with its trailing 市 and one without, so the listing must strip the
		// suffix from the first and keep the second as it is.
		new CityDaoImpl(app).synchronise(new ArrayList<Identifiable>(
				Arrays.asList(new City("上海市", "hot", 2), new City("北京", "hot", 1))));

		List<String> listed = new ArrayList<String>();
		// Group 1 of the child data must hold exactly these two seeded cities, in seed order.
		for (City c : new CityServiceImplOffline(app).getCities(app).getChildData().get(1))
			listed.add(c.getName());
		assertEquals(Arrays.asList("上海", "北京"), listed);
		assertEquals("上海", ContextUtils.convertCity("上海市"));
		for (String name : listed)
			assertEquals(name, ContextUtils.convertCity(name));
	}
}
