/*
 * Lets an activity hand a seller user to its fragments.
 */
package com.velvidor.activities.admin;

import com.velvidor.model.SellerUser;

public interface IAdminFragmentCommunicator {
    void passSellerUserToFragment(SellerUser s);
}
