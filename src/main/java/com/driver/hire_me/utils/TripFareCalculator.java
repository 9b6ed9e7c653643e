/*
 * Prices a trip in progress for one vehicle category. The duration is measured from the trip start
 * time saved in the controller's preferences. The category's base, distance and time fares are
 * added together, then a waiting charge, a date-based special surcharge, a surge percentage for
 * non-fixed categories and a city tax percentage. The result is a TripFare holding the total and
 * the tax. Any exception yields a TripFare of zeros.
 */
package com.driver.hire_me.utils;

import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.GetPriceBeanClass;
import com.driver.hire_me.model.GetPriceJson;

import java.util.Date;

public class TripFareCalculator {
    private final Controller controller;
    private final String jsonSpecial;
    private final Double distanceCoverInKm;
    /**
     * Rounded-up trip minutes from the last calculateFare call, kept before free wait and break
     * time are subtracted.
     */
    private double minutesTotal = 1;
    private String categoryId = "0";

    public TripFareCalculator(Controller controller, Double distanceCoverInKm, String jsonSpecial,String categoryId) {
        this.controller = controller;
        this.distanceCoverInKm = distanceCoverInKm;
        this.jsonSpecial = jsonSpecial;
        this.categoryId = categoryId;
    }

    public TripFare calculateFare() {
        return calculateFare(0, 0);
    }

    /**
     * With 0, 0 (the no-argument overload) nothing is subtracted and no waiting charge is added.
     */
    public TripFare calculateFare(int waitFreeTime, int breakTime) {
        try {
            //Step 1: trip duration in minutes, rounded up
            Date timeset = AppUtil.convertStringDateToAppTripDate(controller.pref.getTripStartTime());
            Date currentTime = new Date();
            double minutes = 1;
            // A missing or unparseable start time leaves the duration at 1 minute. Otherwise any
            // fraction rounds up, so 12.3 becomes 13.
            if (timeset != null) {
                minutes = AppUtil.getTimeBetweenTwoDateDifference(timeset, currentTime);
                int tempMin = (int) minutes;
                if (minutes - tempMin > 0) {
                    minutes = tempMin + 1;
                }
            }
            minutesTotal = minutes;
            //Step 2: subtract free waiting and break time
            if (waitFreeTime > 0) {
                // Free wait and break time are removed only when the wait is shorter than the
                // trip, down to zero minutes; the break time alone is never subtracted.
                if (waitFreeTime < minutes) {
                    minutes = Math.max(0, minutes - waitFreeTime - breakTime);
                }
            }
            CategoryActors categoryActors = null;
            // Matching ignores case; if no category matches, a TripFare of zeros is returned.
            for (CategoryActors category : controller.getCategoryResponseList()) {
                if (category.getCategory_id().equalsIgnoreCase(categoryId)) {
                    categoryActors = category;
                    break;
                }
            }
            Double waitingCharge;
            Double tripTax;
            double totalPrice;
            TripFare tripFare = new TripFare();
            if (categoryActors != null) {

                double kms = controller.convertDistanceKmToUnit(distanceCoverInKm);
                double baseFair = Double.parseDouble(categoryActors.getCat_base_price());
                double baseDistance = Double.parseDouble(categoryActors.getCat_base_includes());
                // Only distance beyond the included base is charged. Example: base 50, 2 included,
                // 10 per unit, 5 units gives 50 + 3 × 10 = 80.
                double perKmFair = kms <= baseDistance ? 0 : kms - baseDistance;
                double totalFair = baseFair + (perKmFair * Double.parseDouble(categoryActors.getCat_fare_per_km()));
                // The time fare uses whole minutes after free time is removed.
                double totalTimeFair = Integer.valueOf((int) minutes) * Double.parseDouble(categoryActors.getCat_fare_per_min());//Total Time fare Calculation
                totalFair = totalFair + totalTimeFair;

                // Waiting is charged on the full waitFreeTime at the category's per-minute wait
                // rate.
                waitingCharge = waitFreeTime > 0 ? categoryActors.getWait_per_min() * waitFreeTime : 0;
                totalPrice = totalFair + waitingCharge;
                // The special surcharge is a percentage of the subtotal so far, waiting charge
                // included.
                totalPrice += calculateSpecialPriceCharge(totalPrice);


                double newtax = 0.0d;
//                SurgePriceFastingCalculation

                if (categoryActors.getCat_is_fixed_price().equals("0")) {
                    newtax = (totalPrice * Double.parseDouble(categoryActors.getCat_prime_time_percentage())) / 100.0d;
                    totalPrice += newtax;
                }


//                CityTax price added in total price
                tripTax = (totalPrice * controller.getCityTax()) / 100;
                totalPrice += tripTax;


                tripFare.tripTax = tripTax;
                tripFare.totalPrice = totalPrice;
            }
            return tripFare;
        } catch (Exception e) {
            e.printStackTrace();
            return new TripFare();
        }
    }

    /**
     * Parses the special-price JSON on every call and takes the entry for the current date. That
     * entry's per-km value is used as a percentage of price, so 20 on 100 adds 20. Returns 0 when
     * there is no JSON or no entry with a value.
     */
    private double calculateSpecialPriceCharge(double price) {
        double addMoney = 0.0d;
        Date nowDate = new Date();

        if (this.jsonSpecial == null)
            return addMoney;
        GetPriceJson specialObj = new GetPriceJson(this.jsonSpecial);
        specialObj.parseJsonFile();
        GetPriceBeanClass bean = specialObj.getPrice(nowDate);

        if (bean != null && bean.getPrice_per_km() != null) {
            return (price * Float.parseFloat(bean.getPrice_per_km())) / 100.0;
        } else {
            return 0;
        }
    }

    public double getTotalMinutes() {
        return minutesTotal;
    }

    /**
     * Inner class whose fields are written only by calculateFare; a default instance reports 0 for
     * both values.
     */
    public class TripFare {
        private double totalPrice;
        private double tripTax;

        public double getTripTax() {
            return tripTax;
        }

        public double getTotalPrice() {
            return totalPrice;
        }
    }
}
