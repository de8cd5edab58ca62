package com.soltador.common.object;

import com.soltador.common.R;

/**
 * Machine materials for the thermal growth calculation, each with its linear thermal expansion
 * coefficient (per kelvin). NONE, the first constant, stands for "not chosen yet".
 */
public enum Materials {
    /**
     * Factor 0 means an unchosen material adds no thermal growth.
     */
    NONE(R.string.MaterialNoneKey, 0.0),
    /**
     * Example: 0.5 m of steel warming by 40 K grows 0.5 × 40 × 12.0e-6 = 0.00024 m.
     */
    CAST_IRON(R.string.MaterialCastIronKey, 10.5e-6),
    STEEL(R.string.MaterialSteelKey, 12.0e-6),
    STAINLESS_STEEL(R.string.MaterialStainlessSteelKey, 16.0e-6),
    BRONZE(R.string.MaterialBronzeKey, 18.0e-6),
    ALUMINIUM(R.string.MaterialAluminiumKey, 23.0e-6);

    private final int mStringRes;
    private final double mFactor;

    Materials(int stringRes, double factor) {
        mStringRes = stringRes;
        mFactor = factor;
    }

    /**
     * @return the string resource of the material's name
     */
    public int getStringRes() {
        return mStringRes;
    }

    /**
     * @return the growth per metre of height and per kelvin of temperature rise
     */
    public double getFactor() {
        return mFactor;
    }
}
