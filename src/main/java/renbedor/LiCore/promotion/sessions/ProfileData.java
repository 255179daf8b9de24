/*
 * Holds a user's spend and usage statistics and maps them to and from JSON by reflecting over its
 * public fields, so each new public field becomes a JSON key.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.lang.reflect.Field;

/** the user's spend and usage figures and the profiles they reach; keys are the field names */
public class ProfileData {

	public int ProfileDataSpendProfile, ProfileDataUseProfile;
	public double ProfileDataSpendCount, ProfileDataSpendTotal, ProfileDataSpendAvg, ProfileDataSpendMax;
	public double ProfileDataUseCount, ProfileDataUseTotal, ProfileDataUseAvg, ProfileDataUseMax;

	public ProfileData() {
	}

	public ProfileData(LiJSONObject json) {
		try {
			// int fields are read with optInt and all others with optDouble, so a missing or
			// non-numeric key gives 0; {"ProfileDataSpendTotal":12.5} sets only that total.
			for (Field f : getClass().getFields())
				if (f.getType() == int.class)
					f.setInt(this, json.optInt(f.getName()));
				else
					f.setDouble(this, json.optDouble(f.getName(), 0));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the figures as Doubles and the profiles as Integers */
	public LiJSONObject dictionaryRepresentation() {
		LiJSONObject json = new LiJSONObject();
		try {
			// Uses the field names as keys, so new ProfileData(p.dictionaryRepresentation()) gives
			// back the same values.
			for (Field f : getClass().getFields())
				json.put(f.getName(), f.get(this));
		} catch (IllegalAccessException | LiJSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
