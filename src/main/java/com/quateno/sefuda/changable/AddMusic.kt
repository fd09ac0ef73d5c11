/*
 * Fills the music table with a fixed catalogue of 30 entries, each pairing a display title with a
 * raw audio resource. The function opens a DbManager, inserts every entry, then closes it. Each
 * row gets a new autoincremented id, and its favorite flag takes the column default of 0.
 */
package com.quateno.sefuda.changable

import android.content.Context
import com.quateno.sefuda.R
import com.quateno.sefuda.root.DbManager

/**
 * Nothing checks for existing rows, so each call appends another full set of 30 duplicates.
 * Callers must make sure it runs only once, for example on first launch.
 */
fun list(context: Context){
    // apply runs every insert and close against this one helper instance before the function
    // returns.
    DbManager(context).apply {
        insert("আগুন নিয়ে খেলবিনা", R.raw.agon_niye_khelbina)
        insert("এই ছেলে তোর গার্লফ্রেইন্ড নেই?", R.raw.ai_sele_tor_girlfriend_nei)
        insert("এখন কি মদ খাওয়ার সময়?", R.raw.akhon_ki_mod_khawar_somoy)
        insert("আমার মতো হতে চাও?", R.raw.amar_moto_hote_chaw)
        insert("আমার মতো প্রেম সম্রাট হতে চাও?", R.raw.amar_moto_prem_shomrat_hote_chaw)
        insert("আমি একজন ভি আই পি", R.raw.ami_ekjon_vip)
        insert("আমি হবো বঙ্গপিতা", R.raw.ami_hobo_bongovita)
        insert("আমি মৃত্যকে জয় করেছি", R.raw.ami_mrittoke_joy_koresi)
        insert("আমি প্রেমের জাদুগর", R.raw.ami_premer_jadugar)
        insert("আমি ভয় পাইনা আমি নির্ভিক", R.raw.ami_voy_paina_ami_nirvik)
        insert("আমার একটা পশম ছিড়তে পারবিনা", R.raw.amr_akta_foshom_chirte_parbina)
        insert("আমার পেট কত বড়", R.raw.amr_pet_koto_boro)
        insert("আমার শুধু একটাই দুর্বলতা", R.raw.amr_sodho_ektai_dorbolota)
        insert("আপনারা কেমন আছেন?", R.raw.apnara_kemon_achen)
        insert("বাল বাল", R.raw.b_a_l_bal)
        insert("বাশঁ দেই", R.raw.bash_dei)
        insert("বেকুব অশিক্ষিত মূর্খ", R.raw.bekub_oshikkhito_morkho_ra)
        insert("বেশি জুড়ে দিও না", R.raw.beshi_jure_diyo_na)
        insert("বেত দিয়ে মারতে", R.raw.bet_diye_marte)
        insert("বিশ্বখেত কবি সাহিত্যিক", R.raw.bishshobikhkhato_kobi_sahittik_prem_somrat)
        insert("বিয়ের সিস্টেম তুলে দেয়া উচিত", R.raw.biyer_system_tole_deya_uchit)
        insert("ভণ্ডামি করতেছে", R.raw.bondami_korteaso)
        insert("চুলকানি তুলকানি তো থাকেই", R.raw.chulkani_tolkani_to_thakei)
        insert("ডাইনি রাক্ষসী", R.raw.daini_rakhkhoshi)
        insert("ডোনাল্ড ট্রাম্প কে দুই বার", R.raw.donald_trump_ke_2ba_president)
        insert("ফালতু কোথাকার যত্তসব", R.raw.faltu_kothakar_jottosob)
        insert("ফকিন্নী গরিব", R.raw.fokinni_gorib)
        insert("ফুটবল খেলবা আমার সাথে?", R.raw.football_khelba_amr_sathe)
        insert("ফকিন্নীর পোলা", R.raw.fokinnir_pola)
        // Adding a title here needs a matching file under res/raw, or the R.raw reference will not
        // compile.
        insert("ঘুম ভাঙানিয়া পাঁখি", R.raw.ghum_vanganiya_pakhi)
        // Closes the database that the inserts opened, so the function does not hold a connection
        // after it returns.
        close()
    }
}
