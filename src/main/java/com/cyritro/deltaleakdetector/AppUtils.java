package com.cyritro.deltaleakdetector;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.a.a.util.Strings;
import com.cyritro.transport.ResponseBuffer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils
{

    public static PasswordCheckResult checkPassword(String password)
    {
        if (Strings.isNullOrEmpty(password) || password.length() < 6)
            return PasswordCheckResult.TOO_SHORT;
        else if (!password.matches(""))
            return PasswordCheckResult.NO_NUMBER;
        return PasswordCheckResult.GOOD;
    }

    public static PasswordCheckResult checkPasswordWithConfirmation(String password, String confirmPassword) {
        PasswordCheckResult result = AppUtils.checkPassword(password);
        if (result == PasswordCheckResult.GOOD) {
            if (!password.equals(confirmPassword))
                result = PasswordCheckResult.DONT_MATCH;
            else
                result = PasswordCheckResult.GOOD;
        }
        return result;
    }

    public static PasswordCheckResult checkPasswordMatch(String password, String confirmPassword)
    {
        if (Strings.isNullOrEmpty(password) || password.length() < 6)
            return PasswordCheckResult.TOO_SHORT;
        else if (!password.equals(confirmPassword))
            return PasswordCheckResult.DONT_MATCH;
        return PasswordCheckResult.GOOD;
    }

    public static String getOrdinalSuffix(int n) {
        if (n >= 11 && n <= 13) {
            return "";
        }
        switch (n % 10) {
            case 1:  return "";
            case 2:  return "";
            case 3:  return "";
            default: return "";
        }
    }

    public static String formatDateWithOrdinal(Date tempDate){
        Calendar c = Calendar.getInstance();
        c.setTime(tempDate);
        SimpleDateFormat sdf = new SimpleDateFormat("");
        int num = c.get(Calendar.DAY_OF_MONTH);
        String formattedDate = sdf.format(tempDate);
        return formattedDate.replace("@", getOrdinalSuffix(num));
    }

    public enum PasswordCheckResult
    {
        GOOD,
        TOO_SHORT,
        DONT_MATCH,
        NO_NUMBER;
    }

    public enum TemperatureUnit
    {
        Celsius(R.string.temp_units_celsius),
        Fahrenheit(R.string.temp_units_fahrenheit),
        Kelvin(R.string.temp_units_kelvin);

        private int stringResId;

        TemperatureUnit(int stringResId){
            this.stringResId = stringResId;
        }

        public String getDisplayName(Context context){
            return context.getString(stringResId);
        }

        public static double convertTemperature(double temp, TemperatureUnit fromUnit, TemperatureUnit toUnit)
        {
            switch (fromUnit)
            {
                case Celsius:
                    switch (toUnit)
                    {
                        case Fahrenheit:
                            temp = ((9 * temp) / 5) + 32;
                            break;
                        case Kelvin:
                            temp = temp + 273.15;
                            break;
                        default:
                            break;
                    }
                    break;
                case Fahrenheit:
                    switch (toUnit)
                    {
                        case Celsius:
                            temp = (5 * (temp - 32)) / 9;
                            break;
                        case Kelvin:
                            temp = (5 * (temp + 459.67)) / 9;
                            break;
                    }
                    break;
                case Kelvin:
                    switch (toUnit)
                    {
                        case Celsius:
                            temp = temp - 273.15;
                            break;
                        case Fahrenheit:
                            temp = ((9 * temp) / 5) - 459.67;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return temp;
        }
    }

    public static String formatTemperature(double celsiusTemp, Context context)
    {
        return formatTemperatureInUnit(celsiusTemp, TemperatureUnit.Fahrenheit, context);
    }

    public static String formatTemperatureInUnit(double celsiusTemp, TemperatureUnit unit, Context context)
    {
        DecimalFormat formatter = new DecimalFormat("#.#");
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        StringBuilder builder = new StringBuilder();
        builder.append(formatter.format(TemperatureUnit.convertTemperature(celsiusTemp, unit, DeltaManager.getInstance().getTemperatureUnit())));
        builder.append(DeltaManager.getInstance().getTemperatureUnit().getDisplayName(context));
        return builder.toString();
    }

    public static boolean isSameDay(Calendar firstDate, Calendar secondDate)
    {
        return firstDate.get(Calendar.YEAR) == secondDate.get(Calendar.YEAR) &&
                firstDate.get(Calendar.DAY_OF_YEAR) == secondDate.get(Calendar.DAY_OF_YEAR);
    }

    public static byte[] readAssetBytes(Context context, String assetName)
    {
        AssetManager assetManager = context.getResources().getAssets();
        ResponseBuffer buffer = new ResponseBuffer();
        try
        {
            InputStream inputStream = new BufferedInputStream(assetManager.open(assetName));
            byte[] readBuffer = new byte[1024];
            int readBytes;
            while ((readBytes = inputStream.read(readBuffer)) != -1)
            {
                buffer.append(Arrays.copyOf(readBuffer, readBytes));
            }
            inputStream.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return buffer.toByteArray();
    }

    public static void tintImage(ImageView imageView, int tintColorId)
    {
        imageView.setColorFilter(imageView.getContext().getResources().getColor(tintColorId), PorterDuff.Mode.MULTIPLY);
    }

    public static int dpToPx(Context context, int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    public static boolean isNotBlank(String target)
    {
        return target != null && target.replaceAll("", "").length() > 0;
    }

    /**
     * Extracts up to three dot-separated version numbers, using the first pattern that matches.
     *
     * @param version version string to parse
     * @return an array of three ints, all zero if nothing matched
     */
    public static int[] parseVersion(String version)
    {
        final String EXP_MAJOR = "\\d+\\.\\d+\\.\\d+";
        final String EXP_MINOR = "\\d+\\.\\d+";
        final String EXP_PATCH = "\\d+";

        final String[] places = {EXP_MAJOR, EXP_MINOR, EXP_PATCH};
        int[] ver = new int[3];
        ver[0] = ver[1] = ver[2] = 0;
        if (version != null)
        {
            for (String place : places)
            {
                Pattern pNum = Pattern.compile(place);
                Matcher mNum = pNum.matcher(version);
                if (mNum.find())
                {
                    String match = mNum.group();
                    String[] parts = match.split("\\.");
                    ver = new int[3];
                    for (int i = 0; i < Math.min(3, parts.length); ++i)
                    {
                        ver[i] = Integer.valueOf(parts[i]);
                    }
                    break;
                }
            }
        }
        return ver;
    }

    /**
     * Compares two version strings component by component.
     *
     * @param version1 First version to compare
     * @param version2 Second version to compare
     * @return >0 if ver1 newer, 0 if ver1 is same, <0 if ver1 older.
     */
    public static int compareVersions(String version1, String version2)
    {
        int ret = 0;
        int[] v_1 = AppUtils.parseVersion(version1);
        int[] v_2 = AppUtils.parseVersion(version2);
        for (int i = 0; i < 3; ++i)
        {
            ret = v_1[i] - v_2[i];
            if (ret != 0)
                break;
        }
        return ret;
    }

}
